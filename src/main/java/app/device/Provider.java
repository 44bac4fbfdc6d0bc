/*
 * Source of one Object value, with an availability check and a separate resolve step.
 */
package app.device;

public interface Provider {
    Object get();
    boolean isAvailable();
    Object resolve();
}
