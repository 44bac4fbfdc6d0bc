/*
 * Declares a no-argument producer of an untyped Object whose get call may throw IOException.
 */
package app.function;

import java.io.IOException;

public interface Supplier {
    Object get() throws IOException;
}
