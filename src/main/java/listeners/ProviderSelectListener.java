package listeners;

/** The activity that lists cloud provider types is told which one was tapped. */
public interface ProviderSelectListener {
    void onProviderSelected(int position, int accountType);
}
