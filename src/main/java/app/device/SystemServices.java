/*
 * Looks up the StorageManager and ActivityManager from the application context through b0_2
 * helpers, then keeps both for the getters.
 */
package app.device;

import android.app.ActivityManager;
import android.os.storage.StorageManager;

import com.bugsnag.android.b0_2;

  public final class SystemServices {
    private final StorageManager storageManager;
    private final ActivityManager activityManager;

    /**
     * Both lookups run eagerly here, so the getters never repeat them and never fail later.
     */
    public SystemServices(AppContextHolder appCtxHolder) {
      storageManager = b0_2.d(appCtxHolder.getAppContext());
      activityManager = b0_2.a(appCtxHolder.getAppContext());
    }

    public final ActivityManager getActivityManager() {
      return activityManager;
    }

    public final StorageManager getStorageManager() {
      return storageManager;
    }
  }
