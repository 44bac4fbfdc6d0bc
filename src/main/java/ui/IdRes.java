/*
 * Re-exports two view identifiers from the app's generated R class.
 */
package ui;

import com.evsario.photo.R;

@SuppressWarnings("unused")
public abstract class IdRes {
	public final static int idFirst = R.id.first;
	public final static int idSecond = R.id.second;
}
