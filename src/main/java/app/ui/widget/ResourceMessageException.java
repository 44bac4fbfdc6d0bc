/*
 * Exception whose message comes from its code through AppGlobals.getStringById, unless the message
 * field has been set.
 */
package app.ui.widget;

import com.evsario.photo.AppGlobals;

public class ResourceMessageException extends Exception {
    int code;
    String message = null;

    public ResourceMessageException(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        if (message != null)
            return message;
        return AppGlobals.getStringById(code);
    }
}
