package listeners;

/** A host activity told when a ResizableView changes size. */
public interface ViewSizeListener {
    void onViewSizeChanged(int w, int h, int oldw, int oldh);
}
