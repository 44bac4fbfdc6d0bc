/*
 * Themes the preference screen from app settings before showing it. The theme is set before
 * super.onCreate so that the layout inflates with it. Then the toolbar and status bar are colored,
 * and the main fragment is shown on first creation only.
 */
package com.evsario.photo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.brivilia.materialpreferences.PreferenceActivity;
import com.brivilia.materialpreferences.PreferenceFragment;

public class BaseMaterialPreferenceActivity extends PreferenceActivity {
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyStatusBarColor() {
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(ThemeHelper.getBlendedBackgroundColor());
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		if (AppSettings.useEnglishLocale) {
			super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	public PreferenceFragment createMainFragment() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeHelper.getThemeStyle(1));

		Resources.Theme theme = this.getTheme();

		// Stays -1, which as an ARGB int is opaque white, when theme id is not 1000 and
		// primaryColor does not resolve.
		int colorAccent = -1;
		TypedValue typedValue = new TypedValue();

		if (AppSettings.themeId == 1000) {
			colorAccent = AppSettings.customPrimaryColor;
		} else {
			if (theme.resolveAttribute(R.attr.primaryColor, typedValue, true)) {
				colorAccent = typedValue.data;
			}
		}

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ColorDrawable colorDrawable = new ColorDrawable(colorAccent);
			actionBar.setBackgroundDrawable(colorDrawable);
		}


		// If setting the status bar color throws, the user sees an error toast and the activity
		// closes.
		try {
			applyStatusBarColor();
		} catch (Exception ex) {
			Toast.makeText(this, R.string.general_errorUnableToPerformTask, Toast.LENGTH_LONG).show();
			finish();
		}

		// A restored activity gets its fragment back from saved state, so only a fresh start
		// creates one.
		if (savedInstanceState == null)
			showFragment(createMainFragment());

	}
}
