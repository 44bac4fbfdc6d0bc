package interfaces;

/** The activity that lists cloud accounts is told which one was tapped. */
public interface ProviderChangeListener {
    void onProviderChanged(int position, int providerId);
}
