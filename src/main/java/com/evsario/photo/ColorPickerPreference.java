package com.evsario.photo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Preference row whose widget shows a swatch tinted with the app's primary or accent colour,
 * picked by the preference key.
 */
public class ColorPickerPreference extends Preference {

    ImageView colorImageView;

    public ColorPickerPreference(Context context) {
        super(context);
        initWidgetLayout();
    }

    /**
     * Public constructor that is called when inflating a Preference from XML. This is called when a Preference is being constructed from an XML
     * file, supplying attributes that were specified in the XML file.
     *
     * @param context  The Context this is associated with.
     * @param attrs    The attributes of the XML tag that is inflating the Preference.
     */
    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidgetLayout();
    }

    private void initWidgetLayout() {
        setWidgetLayoutResource(R.layout.preference_colorpicker);
    }

    /**
     * Call only after onBindView has set colorImageView. Keys other than these two leave the
     * current filter unchanged. SRC_ATOP tints just the opaque pixels of the image.
     */
    public void updateColorFilter() {

        if ("primaryColor".equals(getKey())) {
            colorImageView.setColorFilter(AppState.customPrimaryColor, PorterDuff.Mode.SRC_ATOP);
        } else if ("accentColor".equals(getKey())) {
            colorImageView.setColorFilter(AppState.customAccentColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * notifyChanged makes the list rebind this row, so onBindView applies the current colour
     * again.
     */
    public void refresh() {

        notifyChanged();

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        colorImageView = (ImageView) view.findViewById(R.id.colorImageView);

        updateColorFilter();
    }

}
