/*
 * Declares two operations on an untyped input: transform returns an Output, while accept returns
 * nothing.
 */
package app.transform;

import output.Output;

public interface Transformer {
    Output transform (Object input);
    void accept(Object input);
}
