package com.evsario.photo;

/**
 * Process-wide static state under the name the older screens use. Every static member is
 * AppState's or AppSettings', so a value written through one name is read back through the others.
 */
public abstract class Globals extends AppState {
}
