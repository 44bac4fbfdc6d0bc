/*
 * Exposes three fixed layout identifiers as named integer constants.
 */
package ui;

@SuppressWarnings("unused")
public abstract class LayoutRes {
	public final static int layoutMain = 2131558554;
	public final static int layoutItem = 2131558555;
	public final static int layoutFooter = 2131558556;
}
