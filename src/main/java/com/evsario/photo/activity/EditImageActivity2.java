/*
 * Shows the edit_image_activity layout full screen, with the window flag set before
 * super.onCreate. It reports no drawer and returns false from canExitOnBack.
 */
package com.evsario.photo.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.evsario.photo.R;

public class EditImageActivity2 extends NavigationDrawerBaseActivity
{
	@Override
	public int getLayoutResId()
	{
		return R.layout.edit_image_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean hasDrawer()
	{
		return false;
	}

	@Override
	public boolean canExitOnBack()
	{
		return false;
	}
}
