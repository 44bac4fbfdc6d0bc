/*
 * Holds three fixed integer identifier constants, used by name.
 */
package app.tint;

public abstract class ResourceGroup13 {
    public static final int resource7f1300c4 = 2131951812;
    public static final int resource7f1300c5 = 2131951813;
    public static final int resource7f1300c6 = 2131951814;
}
