package app.data;

/**
 * One token of a batch rename pattern: the type number BatchRenamer resolves, the text written
 * into the pattern (and replaced in it), and the description shown in the pick list.
 */
public class BatchRenameItem {
    public int type;
    public String pattern;
    public String description;

    public BatchRenameItem(int type, String name, String description) {
        this.type = type;
        // The brackets keep one token from matching inside another ("date" in "metadata:date").
        this.pattern = "<" + name + ">";
        this.description = description;
    }
}
