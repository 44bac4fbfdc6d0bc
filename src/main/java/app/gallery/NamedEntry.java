/*
 * A list item carrying an integer size and a name.
 */
package app.gallery;

public class NamedEntry extends CommonListAdapterItem {
    public int sizeValue;
    public String nameValue;
}
