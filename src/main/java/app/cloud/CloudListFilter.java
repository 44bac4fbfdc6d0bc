/*
 * Offers a static in-place filter over CloudEntry listings, which DropboxClient inherits; folders
 * always pass through unchanged.
 */
package app.cloud;

import com.evsario.photo.Utils;

import java.util.Iterator;
import java.util.List;

public abstract class CloudListFilter {
    // Drops files (type 1) whose media type is 0
    static public List removeUnsupported(List list)
    {
        // Removing through the iterator avoids ConcurrentModificationException; the list passed in
        // must support remove and hold only CloudEntry objects.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            CloudEntry cf = (CloudEntry) iterator.next();
            if (cf.type==1 && Utils.getMediaType(cf.getName()) == 0) {
                iterator.remove();
            }
        }

        return list;
    }
}
