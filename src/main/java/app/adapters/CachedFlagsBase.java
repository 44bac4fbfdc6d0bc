/*
 * Abstract base with two package-visible Boolean fields that start null.
 */
package app.adapters;

public abstract class CachedFlagsBase {
    transient Boolean cachedFirstFlag = null;
    transient Boolean cachedSecondFlag = null;
}
