/*
 * Preference row with a color swatch. Every constructor installs the swatch widget layout, and
 * each bind looks up the swatch ImageView and tints it with the AppSettings color that matches the
 * preference key. changed() triggers a rebind, so a newly chosen color shows up in the row.
 */
package com.evsario.photo.preferences;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;

public class ColorPickerPreference extends Preference {
    public ColorPickerPreference(Context context) {
        super(context);
        initWidgetLayout();
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidgetLayout();
    }

    private void initWidgetLayout() {
        setWidgetLayoutResource(R.layout.preference_colorpicker);
    }

    ImageView colorImageView;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        colorImageView = (ImageView) holder.findViewById(R.id.colorImageView);

        setColor();
    }

    public void changed() {
        notifyChanged();
    }

    /**
     * colorImageView is only assigned during onBindViewHolder, so this method needs an earlier
     * bind. SRC_ATOP paints the color only over the swatch's opaque pixels, which keeps the
     * swatch's shape. A key other than the three listed leaves the tint untouched.
     */
    public void setColor() {
        if ("primaryColor".equals(getKey())) {
            colorImageView.setColorFilter(AppSettings.customPrimaryColor, PorterDuff.Mode.SRC_ATOP);
        } else if ("accentColor".equals(getKey())) {
            colorImageView.setColorFilter(AppSettings.customAccentColor, PorterDuff.Mode.SRC_ATOP);
        } else if ("customImageViewerBackgroundColor".equals(getKey())) {
            colorImageView.setColorFilter(AppSettings.customImageViewerBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
