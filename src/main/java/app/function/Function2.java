/*
 * Declares a one-method contract that maps one untyped Object argument to an untyped Object
 * result.
 */
package app.function;

public interface Function2 {
    Object apply(Object copyData);
}
