/*
 * Abstract base with two transient cached Booleans, null until set.
 */
package app.gallery;

public abstract class BooleanCache
{
  transient Boolean cachedFirst = null;
  transient Boolean cachedSecond = null;
}
