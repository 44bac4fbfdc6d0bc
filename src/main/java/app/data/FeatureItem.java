package app.data;

/**
 * One slide of FeaturedFeaturesDialog: an image from the assets, a title, a description and an
 * optional subtitle (the version a feature came with), shown by FeaturedPagerAdapter.
 */
public class FeatureItem {
    public String imagePath;
    public String title;
    public String description;
    public String subtitle;

    public FeatureItem(String imagePath, String title, String description, String subtitle) {
        this.imagePath = imagePath;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
    }
}
