/*
 * Listener told when items are added to or removed from a list, plus begin and end notifications.
 */
package callback;

import java.util.List;

public interface ListCallback {
   void onItemsAdded(List items);

   void onItemsRemoved(List items);

   void onBegin();

   void onEnd();
}
