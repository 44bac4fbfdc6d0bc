/*
 * List item holding text, which also serves as its thumbnail key.
 */
package app.adapters;

public class TextValueItem extends ListItem {
    public String text;

    @Override
    public String getThumbnailKey() {
        return text;
    }
}
