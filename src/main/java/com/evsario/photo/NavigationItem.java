package com.evsario.photo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One navigation drawer entry. DashboardState keeps the entries in display order (ids 1 to 16);
 * the drawer binds a row to each visible entry through view, titleView, countView and iconView.
 * An entry is visible until the user hides it; DashboardState.refresh keeps only visible entries.
 */
public class NavigationItem {
    public int id;
    public String title;
    public boolean visible = true;
    public View view;
    public TextView titleView;
    public TextView countView;
    public ImageView iconView;
}
