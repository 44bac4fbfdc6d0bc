/*
 * Option item whose thumbnail key is its int value as decimal text.
 */
package app.gallery;

public class IntOptionItem extends CommonListAdapterItem {
    public int value;

    @Override
    public String getThumbnailsKey() {
        return Integer.toString(value);
    }
}
