/*
 * Applies a choice from the visibility popup to the opener's item by setting its type to 1, 2 or
 * 3, then refreshes the whole adapter.
 */
package app.gallery;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.evsario.photo.R;

class VisibilityMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final VisibilityMenuOpener opener;

    VisibilityMenuItemListener(VisibilityMenuOpener opener) {
        this.opener = opener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.hideMenuItem:
                // Hiding the settings entry is refused while the adapter's settings are locked; a
                // toast explains why and the type stays unchanged.
                if (opener.item.menuItemId == R.id.settingsMenuItem && opener.adapter.settingsLocked) {
                    Toast.makeText(opener.adapter.context, R.string.editToolbar_canNotDisableSettingsItem, Toast.LENGTH_LONG).show();
                } else {
                    opener.item.type = 3;
                }
                break;
            case R.id.visibleAsIconMenuItem:
                opener.item.type = 1;
                break;
            case R.id.visibleAsMenuItemMenuItem:
                opener.item.type = 2;
                break;
        }

        // Runs for every click, including ids not listed above, and the click is always reported
        // as handled.
        opener.adapter.notifyDataSetChanged();
        return true;
    }
}
