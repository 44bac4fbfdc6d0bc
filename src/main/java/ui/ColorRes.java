/*
 * Exposes two fixed color identifiers as named integer constants.
 */
package ui;

@SuppressWarnings("unused")
public abstract class ColorRes {
	public final static int textColorPrimary = 2131099771;
	public final static int colorBackground = 2131100496;
}
