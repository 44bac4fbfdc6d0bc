package app.listeners;

/**
 * A button action without arguments (MessageDialog buttons).
 */
public interface ClickAction {
    void perform();
}
