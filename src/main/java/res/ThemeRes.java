/*
 * Exposes one fixed theme identifier as a named integer constant.
 */
package res;

@SuppressWarnings("unused")
public abstract class ThemeRes {
	public final static int themeId = 2131951648;
}
