/*
 * The example: loads demo.json, logs user 1 of org 101 in, opens the talent-pool analysis page (its
 * cards open as its children) and chooses two pools in it, opens the pending-recommendation list and
 * a new entry pool bill, and prints what each page shows.
 */
import java.util.List;
import java.util.Map;

import kd.bos.host.Driver;
import kd.bos.host.FormView;

public final class Example {
    public static void main(String[] args) {
        Driver.loadData("demo.json");
        Driver.login(1L, 101L);
        FormView analysis = Driver.openNew("talp_talentpoolanalysis", Map.of());
        Driver.setValue(analysis, "talentpool", List.of(3001L, 3002L));
        System.out.println(Driver.dump(analysis));
        System.out.println(Driver.dump(Driver.openList("talp_pendingrecommend")));
        System.out.println(Driver.dump(Driver.openNew("talp_entrypoolbill",
                Map.of("org", 101L, "talentfile", 2002L, "talentpool", 3001L))));
    }
}
