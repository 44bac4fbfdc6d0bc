/*
 * Callbacks for an operation's start, coded messages, finish and cancellation.
 */
package ui;

public interface ActionListener {
    void onStart(String filePath);
    void onMessage(int code, String message);
    void onFinish(String path);
    void onCancel();
}
