package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.R;
import com.evsario.photo.ThemeHelper;
import com.evsario.photo.ThumbnailFactory;
import com.evsario.photo.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Folder tree of HierarchicalFoldersActivity. The activity fills the nodes below getRoot(); the
 * list shows the root's children and, below each expanded node, its own children, indented 14 dp
 * a level. The text of a row starts 65 dp plus 14 dp a level from its left edge, the width the
 * activity measures the tree with.
 */
public class FolderTreeAdapter extends BaseAdapter {

    /**
     * One folder. key is its absolute path; children are keyed by their paths and kept in the order
     * they were added.
     */
    public static class TreeNode {
        public String name;
        public String key;
        public boolean expanded = false;
        public LinkedHashMap<String, TreeNode> children = new LinkedHashMap<>();
        int depth;

        public TreeNode(String name, String key) {
            this.name = name;
            this.key = key;
        }
    }

    private final Context context;
    private final TreeNode root = new TreeNode("", "");
    private final ArrayList<TreeNode> visible = new ArrayList<>();
    private TreeNode selected = null;
    private Drawable folderIcon;

    public FolderTreeAdapter(Context context) {
        this.context = context;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * Recomputes the shown rows from the tree: every child of the root, and the children of each
     * expanded node below it.
     */
    public void rebuildVisible() {
        visible.clear();
        addVisible(root, 0);
        notifyDataSetChanged();
    }

    private void addVisible(TreeNode node, int depth) {
        for (TreeNode child : node.children.values()) {
            child.depth = depth;
            visible.add(child);
            if (child.expanded)
                addVisible(child, depth + 1);
        }
    }

    /**
     * Marks the node as the shown folder. A node with subfolders opens or closes with it, so a tap
     * walks down the tree.
     */
    public void select(TreeNode node) {
        selected = node;
        if (node != null && !node.children.isEmpty())
            node.expanded = !node.expanded;
        rebuildVisible();
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public TreeNode getItem(int position) {
        return visible.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            row.setSingleLine(true);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(15);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.dpToPx(44)));
            row.setCompoundDrawablePadding((int) Utils.dpToPx(17));
        }
        if (folderIcon == null) {
            folderIcon = ThumbnailFactory.createIcon(context, R.raw.folder);
            int size = (int) Utils.dpToPx(24);
            folderIcon.setBounds(0, 0, size, size);
        }

        TreeNode node = visible.get(position);
        // 24 dp left padding, the 24 dp icon and 17 dp gap put the text at 65 dp plus the indent.
        row.setPadding((int) Utils.dpToPx(14 * node.depth + 24), 0, (int) Utils.dpToPx(8), 0);
        row.setCompoundDrawables(folderIcon, null, null, null);
        row.setText(node.name);
        row.setTextColor(node == selected ? ThemeHelper.getToolbarColor() : AppState.sessionSettings.textColor);
        return row;
    }
}
