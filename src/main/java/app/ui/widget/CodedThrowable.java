/*
 * Throwable that carries an integer code, readable within the package.
 */
package app.ui.widget;

public class CodedThrowable extends Throwable {
    int code;

    public CodedThrowable(int code) {
        this.code = code;
    }
}
