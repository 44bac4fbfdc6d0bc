/*
 * Holds one list row's views together with its selection flag, which starts true, its key and its
 * index.
 */
package com.evsario.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RowHolder
{
  public View rowView;
  public TextView titleView;
  public TextView subtitleView;
  public ImageView iconView;
  public boolean selected = true;
  public String key;
  public int index;
}
