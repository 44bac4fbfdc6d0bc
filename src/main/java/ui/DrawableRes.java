/*
 * Exposes start and end drawable identifiers as named integer constants.
 */
package ui;

@SuppressWarnings("unused")
public abstract class DrawableRes {
	public final static int drawableStart = 2131230958;
	public final static int drawableEnd = 2131230959;
}
