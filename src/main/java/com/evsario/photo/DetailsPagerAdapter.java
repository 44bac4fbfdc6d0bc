/*
 * Supplies the two pages of the file details dialog to a ViewPager. Position 0 gets the basic
 * layout and any other position gets the EXIF layout; each page is stored on the dialog, which
 * then fills it. The inflated view is itself the page key, so it is added here, matched by
 * identity and removed on destroy.
 */
package com.evsario.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.dialogs.FileDetailsDialog;

public class DetailsPagerAdapter extends PagerAdapter
{
	private Context           context;
	FileDetailsDialog         detailsTabs;

	public DetailsPagerAdapter(Context context, FileDetailsDialog dialog)
	{
		this.context = context;
		this.detailsTabs = dialog;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return "BLA";
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup layout = null;
		
		if (position == 0)
		{
			// Inflated without attaching, so the explicit addView below is the only insertion.
			layout = (ViewGroup) inflater.inflate(R.layout.details_tab_layout_basic, container, false);
			detailsTabs.exifView = layout;
			detailsTabs.populateBasicItems(layout);
		} else
		{
			layout = (ViewGroup) inflater.inflate(R.layout.details_tab_layout_exif, container, false);
			detailsTabs.basicView = layout;
			detailsTabs.populateExifItems(layout);
		}

		container.addView(layout);

		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;

	}
}
