/*
 * List item holding an int, whose thumbnail key is its decimal text: 42 gives "42".
 */
package app.adapters;

public class IntValueItem extends ListItem {
    public int value;

    @Override
    public String getThumbnailKey() {
        return Integer.toString(value);
    }
}
