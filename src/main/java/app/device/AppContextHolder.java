/*
 * Stores the application Context of the given Context, or the given Context itself when
 * getApplicationContext returns null.
 */
package app.device;

import android.content.Context;

  public final class AppContextHolder {
    private final Context appContext;

    public AppContextHolder(Context context) {
      appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public final Context getAppContext() {
      return appContext;
    }
  }
