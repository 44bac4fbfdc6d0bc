/*
 * Lets a platform PreferenceActivity use AppCompat features by sending content-view, menu, title
 * and lifecycle calls to one AppCompatDelegate. The delegate is created on first use and shared by
 * every override. Subclasses call setContentView and the menu methods as usual, and the delegate
 * builds the views.
 */
package com.evsario.photo.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{

	private AppCompatDelegate delegate;

	private AppCompatDelegate getDelegate()
	{
		if (this.delegate == null)
		{
			// The second argument is the AppCompatCallback, which is left null here.
			this.delegate = AppCompatDelegate.create(this, null);
		}
		return this.delegate;
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		this.getDelegate().addContentView(view, params);
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return this.getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		this.getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view factory has to be installed before super.onCreate, so that any views inflated
		// afterwards can be swapped for AppCompat widgets.
		this.getDelegate().installViewFactory();
		this.getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		this.getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		this.getDelegate().onPostResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		this.getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// This keeps the delegate's action bar title the same as the activity title.
		this.getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Content is placed through the delegate so that it sits inside the delegate's own decor.
		this.getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		this.getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		this.getDelegate().setContentView(view, params);
	}
}
