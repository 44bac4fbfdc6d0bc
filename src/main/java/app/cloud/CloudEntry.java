/*
 * Holds one cloud listing entry as parseFolderPage fills it; the two dates stay null unless set,
 * as they do for folders there.
 */
package app.cloud;

import java.util.Date;

public class CloudEntry
{
    public String id;
    // 1 = file, 2 = folder
    public int type;
    public String name;
    public String path;
    public Date clientModified = null;
    public Date serverModified = null;
    public long size;
    public String label;

    public String getName() {
        return name;
    }
}
