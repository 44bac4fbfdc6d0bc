/*
 * Holds fixed integer identifier constants that other code reads by field name; there is no logic
 * here.
 */
package app.tint;

public abstract class ResourceGroup07 {
    public static final int resource7f07005d = 2131165277;
    public static final int resource7f07005e = 2131165278;
    public static final int resource7f07005f = 2131165279;
    public static final int resource7f070060 = 2131165280;
}
