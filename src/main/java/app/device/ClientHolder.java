/*
 * Builds one i_2 client at construction through j_2.d from the holder's application context, the
 * x_2, the y_2 and the a_2, then hands that same instance out on every call.
 */
package app.device;

import com.bugsnag.android.x_2;
import com.bugsnag.android.y_2;

import p2.a_2;
import p2.i_2;
import p2.j_2;

  public final class ClientHolder {
    private final i_2 client;

    public ClientHolder(AppContextHolder appCtxHolder, x_2 config, y_2 littleDogCb, a_2 originalConfig) {
        client = j_2.d(appCtxHolder.getAppContext(), config, littleDogCb, originalConfig);
    }

    public final i_2 getClient() {
      return client;
    }
  }
