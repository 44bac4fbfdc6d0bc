/*
 * Opens the visibility popup for one toolbar row, anchored at its status icon. It passes itself to
 * VisibilityMenuItemListener so the chosen option reaches this item and adapter.
 */
package app.gallery;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import menu.MenuItemModel;
import app.viewholder.ItemHolderWithIcons;
import com.evsario.photo.R;

class VisibilityMenuOpener implements View.OnClickListener {
    final ItemHolderWithIcons holder;
    final MenuItemModel item;
    final ToolbarVisibilityAdapter adapter;

    VisibilityMenuOpener(ToolbarVisibilityAdapter adapter, ItemHolderWithIcons holder, MenuItemModel item) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(adapter.context, holder.visibilityStatusView);
        popup.inflate(R.menu.toolbar_item_visibility_menu);
        Menu visiblityMenu = popup.getMenu();

        // A new listener is made for each popup and holds this opener for its item and adapter.
        popup.setOnMenuItemClickListener(new VisibilityMenuItemListener(this));
        popup.show();
    }
}
