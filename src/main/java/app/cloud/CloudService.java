package app.cloud;

/**
 * One entry of the provider list that the add-account screen offers (CloudServices.services):
 * the provider type it adds (1 Dropbox, 2 Google Drive, 3 SMB share), its name and its logo
 * (an R.raw icon).
 */
public class CloudService {
    public int providerId;
    public String name;
    /**
     * The third value CloudServices gives each entry (3 for all of them).
     */
    public int kind;
    public int iconRes;

    public CloudService(int providerId, String name, int kind, int iconRes) {
        this.providerId = providerId;
        this.name = name;
        this.kind = kind;
        this.iconRes = iconRes;
    }
}
