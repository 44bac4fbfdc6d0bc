/*
 * Option item whose thumbnail key is its text, unchanged and possibly null.
 */
package app.gallery;

public class StringOptionItem extends CommonListAdapterItem {
    public String text;

    @Override
    public String getThumbnailsKey() {
        return text;
    }
}
