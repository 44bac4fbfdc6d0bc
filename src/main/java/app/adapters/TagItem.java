package app.adapters;

/**
 * One autocomplete suggestion: its text and its type (1 a past search term, 2 a tag name).
 */
public class TagItem {
    public String name;
    public int type;

    public TagItem(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
