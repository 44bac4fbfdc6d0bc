package com.evsario.photo;

/**
 * Process-wide static state under the name the newer screens use. It adds nothing of its own
 * storage-wise: every static member is AppState's or AppSettings', so a value written through one
 * name is read back through the others.
 */
public abstract class AppGlobals extends AppState {
}
