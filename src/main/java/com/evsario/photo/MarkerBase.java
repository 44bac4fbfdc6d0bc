/*
 * An abstract base type with no members of its own.
 */
package com.evsario.photo;

public abstract class MarkerBase {
}
