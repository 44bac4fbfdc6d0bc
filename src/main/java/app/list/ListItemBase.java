/*
 * Adds nothing to AbstractListItem; it is a named abstract base for subclasses.
 */
package app.list;

public abstract class ListItemBase extends AbstractListItem {
}
