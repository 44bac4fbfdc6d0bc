package listeners;

/** A host activity told when a FixedHeightView changes size. */
public interface OnFolderChangeListener {
    void onChildSizeChanged(int w, int h, int oldw, int oldh);
}
