/*
 * Declares three fixed integer identifier constants and nothing else.
 */
package app.tint;

public abstract class ResourceGroup0a {
    public static final int resource7f0a00e8 = 2131362024;
    public static final int resource7f0a00e9 = 2131362025;
    public static final int resource7f0a00ea = 2131362026;
}
