/*
 * Drives the talent pool analysis page and its nine cards through Driver and Store against
 * demo.json, logged in as user 1 of org 101. Small helpers open the page with chosen pools, read
 * its cached id lists back, and fetch a card's first pie series and its items. Rule tests load
 * extra JSON, built by rows and talents, for pool 3009 and check each card's slices at band edges
 * and unusual values. The other tests cover caching, permissions, the overview figures and the
 * overview links.
 */
package kd.tdc.talp.formplugin.web.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.host.Store;

class AnalysisCardsTest {
    /**
     * A single pool 3009 in org 101, which the rule tests choose on its own.
     */
    private static final String POOL = "\"tdcs_talentpool\":[{\"id\":3009,\"org\":101,\"createpooldate\":\"2025-01-01\"}]";
    /**
     * Appended to a reserve talent row, this puts the talent in pool 3009 and marks it as in the
     * pool.
     */
    private static final String IN = ",\"group\":3009,\"isinpool\":\"1\"";
    private static final String[] CARDS = {"talp_talentpooloverview", "talp_agedistribution", "talp_edudistribution",
            "talp_sexdistribution", "talp_servingagedistribution", "talp_currpostcompetency", "talp_targetcompetency",
            "talp_intopoolanalysis", "talp_outpoolanalysis"};

    @BeforeEach
    void setUp() {
        // Each test starts from the demo data with user 1 of org 101, who can see the cards' data.
        Driver.loadData("demo.json");
        Driver.login(1L, 101L);
    }

    private static FormView page(Long... pools) {
        // Opens the page with no pools, then chooses the given ones, so the cards open once on
        // bind and again after the change.
        FormView page = Driver.openNew("talp_talentpoolanalysis", Map.of());
        Driver.setValue(page, "talentpool", List.of(pools));
        return page;
    }

    private static Object cache(FormView view, String key) {
        return SerializationUtils.deSerializeFromBase64(view.getPageCache().get(key));
    }

    private static PieSeries series(FormView page, String card) {
        List<PieSeries> all = ((PieChart) page.getChild(card).getControl("piechartap")).getSeries();
        // Null when the card drew no series, as for a user without a view grant or a card with
        // nothing to count.
        return all.isEmpty() ? null : all.get(0);
    }

    private static Map<String, Number> items(FormView page, String card) {
        // Only for cards expected to have data, since a card with no series makes this throw.
        return series(page, card).getItems();
    }

    /**
     * Builds one entity's JSON array with consecutive ids: rows("x", 4101, ",\"a\":1", ",\"a\":2")
     * gives "x":[{"id":4101,"a":1},{"id":4102,"a":2}].
     */
    private static String rows(String entity, int id, String... extra) {
        StringJoiner out = new StringJoiner(",", "\"" + entity + "\":[", "]");
        for (int i = 0; i < extra.length; i++) {
            out.add("{\"id\":" + (id + i) + extra[i] + "}");
        }
        return out.toString();
    }

    private static String talents(int n) {
        // Gives n talents, 4101, 4102 and on, for employees 1101, 1102 and on, all in pool 3009;
        // talents(3) covers employees 1101 to 1103.
        return rows("tdcs_reservetalent", 4101,
                IntStream.range(0, n).mapToObj(i -> ",\"employee\":" + (1101 + i) + IN).toArray(String[]::new));
    }

    private static void load(String... parts) {
        // Wraps the fragments in one JSON object and loads it into the store on top of the demo
        // data.
        Store.load(new StringReader("{" + String.join(",", parts) + "}"));
    }

    // The page caches the three id lists (chosen pools, else the org's), opens every card as its child
    // and shows the cards again when org or pools change
    @Test
    void pageFeedsCards() {
        FormView page = Driver.openNew("talp_talentpoolanalysis", Map.of());
        // No pools were chosen, so these are org 101's pools and the talents in them.
        assertEquals(List.of(3001L, 3002L), cache(page, "poolIds"));
        assertEquals(List.of(4001L, 4002L, 4003L, 4004L), cache(page, "reserveTalentIds"));
        assertEquals(List.of(1001L, 1002L, 1003L, 1004L), cache(page, "empIds"));
        FormView first = page.getChild("talp_talentpooloverview");
        for (String card : CARDS) {
            FormView child = page.getChild(card);
            assertSame(page, child.getParentView(), card);
            assertEquals("talp", child.getFormShowParameter().getAppId());
        }
        // Choosing 3002 alone narrows the employees to the two in that pool and reopens every
        // card.
        Driver.setValue(page, "talentpool", List.of(3002L));
        assertEquals(List.of(1003L, 1004L), cache(page, "empIds"));
        // The overview card opened on bind is closed when that card is shown again.
        assertTrue(first.isClosed());
        assertEquals("1", page.getChild("talp_talentpooloverview").getModel().getValue("poolnum"));
        assertEquals("2", page.getChild("talp_talentpooloverview").getModel().getValue("talentnum"));
        assertEquals(2, items(page, "talp_agedistribution").values().stream().mapToInt(Number::intValue).sum());
        // Clearing the choice falls back to all of the org's pools, which gives the four talents
        // again.
        Driver.setValue(page, "talentpool", List.of());
        assertEquals("4", page.getChild("talp_talentpooloverview").getModel().getValue("talentnum"));
        // Org 102 has pool 3003 but no talents in it, so the employee list is empty.
        Driver.setValue(page, "org", 102L);
        assertEquals(List.of(3003L), cache(page, "poolIds"));
        assertEquals(List.of(), cache(page, "empIds"));
        // Nine cards shown on bind and again after each of the three changes: 9 times 4 is 36
        // forms.
        assertEquals(CARDS.length * 4L, page.getShownForms().size());
    }

    // View grant shows data; without it the chart is cleared; no app number checks the fixed app id
    @Test
    void cardPermission() {
        FormView granted = page(3001L, 3002L);
        // For a user with the grant, the data area is never touched, so its visibility stays null;
        // only the no-view area is hidden.
        assertFalse(granted.getChild("talp_agedistribution").getVisible("no_view_flex"));
        assertNull(granted.getChild("talp_agedistribution").getVisible("data_flex"));
        assertNotNull(series(granted, "talp_agedistribution"));
        // User 2 of the same org has no view grant, so every card hides its data area and draws
        // nothing.
        Driver.login(2L, 101L);
        FormView page = page(3001L, 3002L);
        for (String card : CARDS) {
            assertFalse(page.getChild(card).getVisible("data_flex"), card);
            assertNull(page.getChild(card).getVisible("no_view_flex"), card);
        }
        assertNull(series(page, "talp_agedistribution"));
        assertNull(page.getChild("talp_talentpooloverview").getModel().getValue("poolnum"));
        // The added grant is tied to the app record numbered "old", not to the one numbered
        // "talp", and the card opened under the page still hides its data.
        load(rows("perm_userpermission", 8101, ",\"user\":2,\"appid\":\"3=0WAUGB+EOW\",\"formid\":\"talp_agedistribution\",\"permitem\":\"3NFN+34N3ZCT\""),
                "\"bos_devportal_bizapp\":[{\"id\":\"3=0WAUGB+EOW\",\"number\":\"old\"},{\"id\":\"APP2\",\"number\":\"talp\"}]");
        assertFalse(page(3001L).getChild("talp_agedistribution").getVisible("data_flex"));
        assertThrows(NullPointerException.class, () -> Driver.openNew("talp_agedistribution", Map.of()));
        Driver.login(3L, 101L);
        // User 3 opens the card on its own, so it has no app id from a parent, and it shows no
        // data.
        FormView direct = Driver.openNew("talp_agedistribution", Map.of());
        assertNull(direct.getFormShowParameter().getAppId());
        assertFalse(direct.getVisible("data_flex"));
    }

    // Age card series
    @Test
    void ageCard() {
        FormView page = page(3001L, 3002L);
        PieChart chart = (PieChart) page.getChild("talp_agedistribution").getControl("piechartap");
        assertEquals("年龄结构", chart.getSeries().get(0).getName());
        // The counts come from the demo employees in pools 3001 and 3002, with one slice per band
        // that has someone in it.
        assertEquals(Map.of("25岁及以下", 1, "26-30岁", 2, "其他", 1), items(page, "talp_agedistribution"));
        assertEquals(List.copyOf(items(page, "talp_agedistribution").keySet()), chart.getLegend());
        assertEquals("{b}: {c} ({d}%)", chart.getTooltip());
    }

    // Both competency cards count their own field under their own title
    @Test
    void competencyCards() {
        FormView page = page(3001L, 3002L);
        assertEquals("当前岗位胜任力分布", series(page, "talp_currpostcompetency").getName());
        assertEquals(Map.of("胜任", 2, "基本胜任", 1, "不胜任", 1), items(page, "talp_currpostcompetency"));
        assertEquals("储备目标胜任力分布", series(page, "talp_targetcompetency").getName());
        assertEquals(Map.of("完全胜任", 2, "胜任", 1, "基本胜任", 1), items(page, "talp_targetcompetency"));
    }

    // Education card: highest degree only, employee without a degree row not counted
    @Test
    void educationCard() {
        FormView page = page(3001L, 3002L);
        assertEquals("学历分布", series(page, "talp_edudistribution").getName());
        assertEquals(Map.of("本科", 1, "硕士", 1, "大专", 1), items(page, "talp_edudistribution"));
    }

    // Pool-type cards group in-pool rows by into-pool type, out-of-pool rows by out-of-pool type
    @Test
    void poolTypeCards() {
        FormView page = page(3001L, 3002L);
        assertEquals("入池类型分布", series(page, "talp_intopoolanalysis").getName());
        assertEquals(Map.of("Recommendation", 2, "Talent review", 1, "Direct nomination", 1), items(page, "talp_intopoolanalysis"));
        assertEquals("出池类型分布", series(page, "talp_outpoolanalysis").getName());
        assertEquals(Map.of("Promoted", 1), items(page, "talp_outpoolanalysis"));
    }

    // Serving-age card, no service row counts under 1 year
    @Test
    void servingAgeCard() {
        FormView page = page(3001L, 3002L);
        assertEquals("司龄分布", series(page, "talp_servingagedistribution").getName());
        assertEquals(Map.of("1年以下", 2, "1-3年", 1, "3-5年", 1), items(page, "talp_servingagedistribution"));
    }

    // A slice per enabled gender, employees without one under "other"
    @Test
    void genderCard() {
        FormView page = page(3001L, 3002L);
        assertEquals("性别结构分布", series(page, "talp_sexdistribution").getName());
        assertEquals(Map.of("Male", 1, "Female", 1, "其他", 2), items(page, "talp_sexdistribution"));
    }

    // Overview figures (averages cut to whole numbers; age over the employees read, the others over the id counts)
    @Test
    void overviewFigures() {
        // Pools created 10 and 20 days ago give an average creation time of (10 + 20) / 2 = 15
        // days.
        load("\"tdcs_talentpool\":[{\"id\":3001,\"org\":101,\"createpooldate\":\"" + LocalDate.now().minusDays(10)
                + "\"},{\"id\":3002,\"org\":101,\"createpooldate\":\"" + LocalDate.now().minusDays(20) + "\"}]");
        FormView card = page(3001L, 3002L).getChild("talp_talentpooloverview");
        assertFalse(card.getVisible("no_view_flex"));
        // poolnum and talentnum match the sizes of the cached pool and talent lists, 2 and 4.
        Map.of("poolnum", "2", "avgcreatetime", "15", "talentnum", "4", "avginpooltime", "559", "avgage", "20",
                "avgservingage", "1").forEach((key, value) -> assertEquals(value, card.getModel().getValue(key), key));
    }

    // A link refreshes the parent, then opens the tdcs list in a new tab; a failed refresh confirms and opens nothing
    @Test
    void overviewLinks() {
        FormView page = page(3001L, 3002L);
        FormView card = page.getChild("talp_talentpooloverview");
        // Talent 4007 is added to pool 3002 after the page opened, and it shows up only once the
        // link refreshes the parent's cache.
        load(rows("tdcs_reservetalent", 4007, ",\"employee\":1006,\"group\":3002,\"isinpool\":\"1\""));
        Driver.click(card, "talent_pool_link_flex");
        assertEquals(List.of(4001L, 4002L, 4003L, 4004L, 4007L), cache(page, "reserveTalentIds"));
        FormShowParameter list = card.getShownForms().get(0);
        assertEquals("tdcs_talentpool", list.getFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // The org is passed as its id text, and the pools as a Base64-serialized id list.
        assertEquals("101", list.getCustomParam("org"));
        assertEquals(List.of(3001L, 3002L), SerializationUtils.deSerializeFromBase64((String) list.getCustomParam("talentpool")));
        Driver.click(card, "reserve_talent_link_flex");
        assertEquals("tdcs_reservetalent", card.getShownForms().get(1).getFormId());
        // Deleting pool 3002 makes the parent's refresh fail, because one of the two chosen pools
        // can no longer be read.
        Store.delete("tdcs_talentpool", List.of(3002L));
        Driver.click(card, "reserve_talent_link_flex");
        // No third form opens; the card shows a confirm instead, with refresh_grid as its callback
        // id.
        assertEquals(2, card.getShownForms().size());
        String[] confirm = card.getConfirms().get(0);
        assertEquals("您的数据权限已发生变更，无法继续操作。请重新打开页面。", confirm[0]);
        assertEquals("refresh_grid", confirm[2]);
        assertEquals(List.of("error: 所选人才池已不存在或无权查看，请重新选择。"), page.getNotifications());
        // The failed refresh wrote nothing, so the cache still holds the lists from the earlier
        // successful click.
        assertEquals(List.of(4001L, 4002L, 4003L, 4004L, 4007L), cache(page, "reserveTalentIds"));
    }

    // Rule: age bands at their edges; age 0 is "other"
    @Test
    void ageBandEdges() {
        // Each middle band gets its two edge ages, 26 and 30 up to 51 and 55; 25 is alone at or
        // below 25, 56 is alone above 55, and 0 goes to other.
        int[] ages = {25, 26, 30, 31, 35, 36, 40, 41, 45, 46, 50, 51, 55, 56, 0};
        load(POOL, talents(ages.length), rows("hrpi_employee", 1101,
                IntStream.of(ages).mapToObj(a -> ",\"isdeleted\":\"0\",\"age\":" + a).toArray(String[]::new)));
        assertEquals(Map.of("25岁及以下", 1, "26-30岁", 2, "31-35岁", 2, "36-40岁", 2, "41-45岁", 2, "46-50岁", 2,
                "51-55岁", 2, "55岁以上", 1, "其他", 1), items(page(3009L), "talp_agedistribution"));
    }

    // Rule: serving-age bands at 1, 3, 5, 10 and just above; only current primary rows count
    @Test
    void servingAgeBandEdges() {
        // Service rows for employees 1101 to 1110. The ninth row (employee 1109) is not current
        // data, and the tenth (employee 1110) points at a non-primary assignment, so neither row
        // counts.
        String[] years = {"0.99", "1", "3", "3.01", "5", "5.01", "10", "10.01", "12", "12"};
        String[] rows = new String[years.length];
        for (int i = 0; i < years.length; i++) {
            rows[i] = ",\"employee\":" + (1101 + i) + ",\"comserviceyear\":" + years[i] + ",\"assignment\":"
                    + (9101 + i) + ",\"iscurrentdata\":\"" + (i == 8 ? 0 : 1) + "\"";
        }
        // talents(11) also adds employee 1111, who has no service row at all.
        load(POOL, talents(11), rows("hrpi_perserlen", 9201, rows), rows("hrpi_assignment", 9101,
                IntStream.range(0, 10).mapToObj(i -> ",\"isprimary\":\"" + (i == 9 ? 0 : 1) + "\"").toArray(String[]::new)));
        // Under 1 year is 4: the 0.99 row plus employees 1109, 1110 and 1111. 1 and 3 fall in 1-3,
        // 3.01 and 5 in 3-5, 5.01 and 10 in 5-10, and only 10.01 lands above 10.
        assertEquals(Map.of("1年以下", 4, "1-3年", 2, "3-5年", 2, "5-10年", 2, "10年以上", 1),
                items(page(3009L), "talp_servingagedistribution"));
    }

    // Rule: each education level, the three ids below diploma, no education = other; no highest-degree row not counted
    @Test
    void educationLevels() {
        load(POOL, talents(10), rows("hrpi_pereduexp", 9301, ",\"employee\":1101,\"education\":1010,\"ishighestdegree\":\"1\"",
                ",\"employee\":1102,\"education\":1020,\"ishighestdegree\":\"1\"", ",\"employee\":1103,\"education\":1030,\"ishighestdegree\":\"1\"",
                ",\"employee\":1104,\"education\":1040,\"ishighestdegree\":\"1\"", ",\"employee\":1105,\"education\":1050,\"ishighestdegree\":\"1\"",
                ",\"employee\":1106,\"education\":1060,\"ishighestdegree\":\"1\"", ",\"employee\":1107,\"education\":1070,\"ishighestdegree\":\"1\"",
                ",\"employee\":1108,\"education\":1090,\"ishighestdegree\":\"1\"", ",\"employee\":1109,\"ishighestdegree\":\"1\"",
                ",\"employee\":1110,\"education\":1010,\"ishighestdegree\":\"0\""));
        // Employees 1105 to 1107 share the below-diploma slice. 1108 (id 1090) and 1109 (no
        // education) make other 2, and 1110, whose only row is not a highest degree, is left out.
        assertEquals(Map.of("博士", 1, "硕士", 1, "本科", 1, "大专", 1, "大专以下", 3, "其他", 2),
                items(page(3009L), "talp_edudistribution"));
    }

    // Rule: competency levels not counted when unset or unknown or no longer read; nothing known clears the chart
    @Test
    void competencyUnknownLevels() {
        // Six talents: one for each of the four preset levels, one with no level and one with the
        // unknown id 1150.
        load(POOL, rows("tdcs_reservetalent", 4101, IN + ",\"currmatchdegree\":1110", IN + ",\"currmatchdegree\":1120",
                IN + ",\"currmatchdegree\":1130", IN + ",\"currmatchdegree\":1140", IN, IN + ",\"currmatchdegree\":1150"));
        FormView page = page(3009L);
        assertEquals(Map.of("完全胜任", 1, "胜任", 1, "基本胜任", 1, "不胜任", 1), items(page, "talp_currpostcompetency"));
        // No talent has a target level, so the target chart draws no series even though the user
        // has the view grant.
        assertNull(series(page, "talp_targetcompetency"));
        assertFalse(page.getChild("talp_targetcompetency").getVisible("no_view_flex"));
        Store.delete("tdcs_reservetalent", List.of(4101L));
        // Reopening the card without a parent refresh keeps 4101 in the cached ids, but the
        // deleted row is no longer read, so its slice drops out.
        page.showForm(page.getChild("talp_currpostcompetency").getFormShowParameter());
        assertEquals(Map.of("胜任", 1, "基本胜任", 1, "不胜任", 1), items(page, "talp_currpostcompetency"));
    }

    // Rule: gender "other" folds no gender, no live employee row and an enabled gender of that name; disabled genders count nowhere
    @Test
    void genderOtherFolding() {
        load(POOL, talents(6), "\"hbss_sex\":[{\"id\":34,\"name\":\"其他\",\"enable\":\"1\"}]", rows("hrpi_employee", 1101,
                ",\"isdeleted\":\"0\",\"gender\":31", ",\"isdeleted\":\"0\",\"gender\":32", ",\"isdeleted\":\"0\"",
                ",\"isdeleted\":\"0\",\"gender\":33", ",\"isdeleted\":\"0\",\"gender\":34", ",\"isdeleted\":\"1\",\"gender\":31"));
        // Other is 3: employee 1103 with no gender, 1105 with the enabled gender named "其他", and
        // 1106 whose employee row is deleted. Employee 1104 with gender 33 lands in no slice.
        assertEquals(Map.of("Male", 1, "Female", 1, "其他", 3), items(page(3009L), "talp_sexdistribution"));
    }
}
