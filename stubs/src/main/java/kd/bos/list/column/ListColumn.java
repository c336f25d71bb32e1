/* Stand-in for the host's list column: its field key and the field the quick search matches. */
package kd.bos.list.column;

public final class ListColumn {
    private final String key;
    private String searchField;

    public ListColumn(String key) {
        this.key = key;
        this.searchField = key;
    }

    public String getKey() {
        return key;
    }

    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }
}
