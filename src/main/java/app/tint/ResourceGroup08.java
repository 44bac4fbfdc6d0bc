/*
 * Holds one fixed integer identifier constant; there is no behavior.
 */
package app.tint;

public abstract class ResourceGroup08 {
    public static final int resource7f0800bc = 2131230908;
}
