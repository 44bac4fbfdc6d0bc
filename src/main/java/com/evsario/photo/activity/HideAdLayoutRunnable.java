/*
 * Runnable that asks its ListOfSomethingActivity to hide the premium layout, then makes the
 * activity's adLayout view invisible while it still keeps its space.
 */
package com.evsario.photo.activity;

import android.view.View;
import android.widget.RelativeLayout;

import com.evsario.photo.R;

class HideAdLayoutRunnable implements Runnable
{
	final ListOfSomethingActivity activity;

	HideAdLayoutRunnable(ListOfSomethingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.hidePremiumLayout();
		final RelativeLayout adLayout = (RelativeLayout) activity.findViewById(R.id.adLayout);
		adLayout.setVisibility(View.INVISIBLE);
	}
}
