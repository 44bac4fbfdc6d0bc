/*
 * Declares two fixed integer identifier constants and no code.
 */
package app.tint;

public abstract class ResourceGroup0d {
    public static final int resource7f0d0037 = 2131558455;
    public static final int resource7f0d0039 = 2131558457;
}
