package listeners;

import java.util.ArrayList;

/**
 * A view showing a list of items: told when its items changed and asked to redraw.
 */
public interface ItemListListener {
    void onItemsChanged(ArrayList items);

    void refresh();
}
