package listeners;

/**
 * The viewer activity, told when the panel visibility dialog (PanelVisibilityDialogFragment,
 * ViewerUiSettingsDialog) is closed with OK or with Cancel.
 */
public interface PanelSettingsHost {
    void onPanelSettingsChanged();

    void onPanelSettingsReset();
}
