/*
 * List item variant that adds a text tag and a second integer rank.
 */
package app.adapters;

public class IndexedItem extends ListItem {
    public String tag;
    public int rank2;
}
