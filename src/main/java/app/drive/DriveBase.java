package app.drive;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the cloud API helpers.
 */
public abstract class DriveBase {
    /**
     * The raw lists the listing calls return, typed for the sync calls that take them.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> convertList(ArrayList list) {
        return (List<T>) list;
    }
}
