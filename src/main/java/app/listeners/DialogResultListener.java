package app.listeners;

/**
 * Implemented by an activity that wants the requestId of an HtmlDialogFragment closed with
 * button code 3.
 */
public interface DialogResultListener {
    void onDialogResult(int requestId);
}
