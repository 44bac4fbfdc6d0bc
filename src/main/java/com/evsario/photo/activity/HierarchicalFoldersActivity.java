/*
 * Shows the device's image folders as an expandable tree beside or above the image list, and opens
 * the chosen folder's images in that list. The folder list from storage is grouped under the
 * longest known root that contains each path, or otherwise under the common parent of the rest.
 * The tree is then rebuilt and one folder is shown. updateLayout positions the tree, divider,
 * title, image list and ad from the current size and the orientation flag, and then calls
 * updateContentWidth. That method widens the tree's scroll content so long, deeply nested names
 * can be dragged into view. The tree is reloaded each time a new list is applied.
 */
package com.evsario.photo.activity;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsario.photo.AppState;
import com.evsario.photo.ListOfSomethingLauncher;
import com.evsario.photo.PreferencesWriter;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.io.File;
import java.util.ArrayList;

import app.adapters.FolderTreeAdapter;
import app.adapters.FolderTreeAdapter.TreeNode;
import app.adapters.ItemWithChildren;
import app.adapters.ListItem;
import app.database.ImageDatabaseHelper.AutocompleteRecord;

public class HierarchicalFoldersActivity extends ListOfSomethingActivity
{
	// Horizontal scroll view that takes over horizontal drags from its children and scrolls its content itself
	private static class DragScrollView extends HorizontalScrollView
	{
		/**
		 * Scaled touch slop: a horizontal movement must exceed this many pixels before it counts
		 * as a drag.
		 */
		private final int touchSlop;
		private boolean dragging;
		private float lastX;
		private float downX;
		private float downY;
		/**
		 * Smallest width the content is given. Measuring uses the larger of this and the available
		 * width.
		 */
		private int minContentWidth;
		private VelocityTracker velocityTracker;

		DragScrollView(Context context)
		{
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		/**
		 * Writes the width straight into the child's params and minimum width. A missing child or
		 * a non-positive width leaves everything as it was.
		 */
		private void applyContentWidth(int width)
		{
			if (getChildCount() == 0 || width <= 0)
				return;
			View child = getChildAt(0);
			child.getLayoutParams().width = width;
			child.setMinimumWidth(width);
		}

		/**
		 * Returns early when the width is unchanged, so repeated calls from updateContentWidth do
		 * not request a layout each time.
		 */
		void setContentWidth(int width)
		{
			if (minContentWidth == width)
				return;
			minContentWidth = width;
			applyContentWidth(Math.max(minContentWidth, getWidth()));
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec)
		{
			int parentAvailableWidth = MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			// Forces the child to exactly max(minContentWidth, available width). The content is
			// never narrower than the viewport, and can be wider so it scrolls.
			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(minContentWidth, parentAvailableWidth), MeasureSpec.EXACTLY);
			int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}

		@Override
		protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed)
		{
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int parentAvailableWidth = MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin;
			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(minContentWidth, parentAvailableWidth), MeasureSpec.EXACTLY);
			int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			// A new gesture starts a fresh velocity tracker and stops the parent from
			// intercepting, so a vertical parent cannot steal the drag.
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				downX = ev.getX();
				downY = ev.getY();
				lastX = downX;
				dragging = false;
				if (velocityTracker != null)
					velocityTracker.recycle();
				velocityTracker = VelocityTracker.obtain();
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (velocityTracker != null)
				velocityTracker.addMovement(ev);

			if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
			{
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// The drag only starts once the horizontal movement passes the slop and is larger
				// than the vertical one. Mostly vertical moves stay with the children, so the
				// ListView can still scroll.
				if (!dragging && dx > touchSlop && dx > dy)
				{
					// cancel the gesture for the children once a horizontal drag starts
					dragging = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				if (dragging)
				{
					int currentContentWidth = getChildCount() == 0 ? 0 : getChildAt(0).getMeasuredWidth();
					// The scroll is clamped to [0, content width - view width]. For example,
					// content 900 and view 400 give maxScroll 500. At scrollX 480, moving from x
					// 300 to 250 adds 50, which is clamped from 530 to 500.
					int maxScroll = Math.max(0, Math.max(minContentWidth, currentContentWidth) - getWidth());
					int nextX = Math.max(0, Math.min(maxScroll, getScrollX() + Math.round(lastX - ev.getX())));
					scrollTo(nextX, 0);
					lastX = ev.getX();
					return true;
				}
			}

			boolean handled;
			// Once a drag is under way, the UP or CANCEL that ends it is kept from the children,
			// so lifting the finger does not click a row.
			boolean wasDragging = dragging && (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
			if (wasDragging && ev.getActionMasked() == MotionEvent.ACTION_UP)
			{
				if (velocityTracker != null)
				{
					velocityTracker.computeCurrentVelocity(1000);
					// Velocity is in pixels per second. Its sign is flipped because a finger
					// moving left must scroll the content right.
					fling(Math.round(-velocityTracker.getXVelocity()));
				}
			}
			handled = wasDragging ? true : super.dispatchTouchEvent(ev);

			// Every gesture end lets the parent intercept again and releases the tracker, whether
			// or not a drag happened.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
			{
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(false);
				if (velocityTracker != null)
				{
					velocityTracker.recycle();
					velocityTracker = null;
				}
				dragging = false;
			}

			return handled;
		}
	}

	private RelativeLayout mainLayout;
	private DragScrollView horizontalScroll;
	private FrameLayout listContainer;
	private ListView listView;
	private TextView titleView;
	private View dividerView;
	private FolderTreeAdapter folderAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the intent already carries the FOLDERS list type when the
		// base class's onCreate runs.
		getIntent().putExtra("ListType", AppState.ViewCategory.FOLDERS);
		super.onCreate(savedInstanceState);

		AppState.viewCount = 16;
		setSwipeEnabled(false);

		initViews();

		if (showingImages)
			loadFolders();

		updateTitle2();
	}

	@Override
	public void onBackPressed()
	{
		// An open action mode takes the back press first, and only after that does back navigation
		// apply.
		if (actionMode != null)
			actionMode.finish();
		else
			handleBackPress();
	}

	private void initViews()
	{
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		folderAdapter = new FolderTreeAdapter(this);

		// Hierarchy: ListView inside a FrameLayout inside the DragScrollView. The FrameLayout is
		// the single scroll child whose width setContentWidth controls.
		horizontalScroll = new DragScrollView(this);
		horizontalScroll.setFillViewport(true);
		horizontalScroll.setHorizontalScrollBarEnabled(true);
		horizontalScroll.setClipChildren(true);
		horizontalScroll.setClipToPadding(true);

		listContainer = new FrameLayout(this);
		listContainer.setClipChildren(true);
		listContainer.setClipToPadding(true);

		listView = new ListView(this);
		listView.setAdapter(folderAdapter);
		listView.setBackgroundColor(AppState.sessionSettings.backgroundColor);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
		listContainer.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		horizontalScroll.addView(listContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The views are added without positions. They stay unplaced until the first size change
		// calls updateLayout.
		mainLayout.addView(horizontalScroll);

		titleView = new TextView(this);
		titleView.setSingleLine(true);
		titleView.setTextSize(16);
		titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		titleView.setTextColor(AppState.sessionSettings.textColor);
		titleView.setBackgroundColor(AppState.sessionSettings.backgroundColor);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		int titlePadding = (int) Utils.dpToPx(12);
		titleView.setPadding(titlePadding, 0, titlePadding, 0);
		mainLayout.addView(titleView);

		dividerView = new View(this);
		dividerView.setBackgroundColor(AppState.sessionSettings.backgroundColor);
		mainLayout.addView(dividerView);

		// A change of size re-runs updateLayout. Its new layout params lay mainLayout out again,
		// so a layout at the same size must not run it again or it would never settle.
		mainLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
	}

	private void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// Only a change of width or height relays out. A move at the same size does not.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			updateLayout();
	}

	// Places the folder tree beside (horizontal layout) or above (vertical layout) the image list
	private void updateLayout()
	{
		// Nothing is placed before mainLayout has a real size, because all sizes below are
		// fractions of it.
		if (mainLayout == null || mainLayout.getWidth() == 0 || mainLayout.getHeight() == 0)
			return;

		imagesList.setRelayoutRequested(true);

		int totalWidth = mainLayout.getWidth();
		int totalHeight = mainLayout.getHeight();
		int titleHeight = (int) Utils.dpToPx(44);
		int dividerSize = Math.max(1, (int) Utils.dpToPx(1));

		RelativeLayout.LayoutParams hsLp;
		RelativeLayout.LayoutParams dividerLp;
		RelativeLayout.LayoutParams titleLp;
		RelativeLayout.LayoutParams listLp;
		RelativeLayout.LayoutParams adLp;

		if (AppState.hierarchicalFoldersHorizontal)
		{
			// Horizontal case: the tree takes 40% of the width left after the divider. With width
			// 1081 and a 1px divider the tree is round(0.4 * 1080) = 432, the divider sits at 432,
			// and the right pane is 648 wide, starting at 433.
			int treeWidth = Math.round(0.4f * (totalWidth - dividerSize));
			hsLp = new RelativeLayout.LayoutParams(treeWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			// Clip bounds keep the wider scroll content from drawing past the tree's own area.
			horizontalScroll.setClipBounds(new Rect(0, 0, treeWidth, totalHeight));

			dividerLp = new RelativeLayout.LayoutParams(dividerSize, ViewGroup.LayoutParams.MATCH_PARENT);
			dividerLp.leftMargin = treeWidth;

			int rightWidth = totalWidth - treeWidth - dividerSize;
			titleLp = new RelativeLayout.LayoutParams(rightWidth, titleHeight);
			titleLp.leftMargin = treeWidth + dividerSize;

			// Math.max(1, ...) keeps the list height positive even when the window is shorter than
			// the title.
			listLp = new RelativeLayout.LayoutParams(rightWidth, Math.max(1, totalHeight - titleHeight));
			listLp.leftMargin = treeWidth + dividerSize;
			listLp.topMargin = titleHeight;
			adLp = new RelativeLayout.LayoutParams(rightWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			adLp.leftMargin = treeWidth + dividerSize;
			adLp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		else
		{
			// Vertical case: the tree takes 36% of the height. At height 2000 it is 720, the
			// divider is at 720, the title at 721, and the list starts below the title.
			int treeHeight = Math.round(0.36f * totalHeight);
			hsLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, treeHeight);
			horizontalScroll.setClipBounds(new Rect(0, 0, totalWidth, treeHeight));

			dividerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerSize);
			dividerLp.topMargin = treeHeight;

			titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
			titleLp.topMargin = treeHeight + dividerSize;

			listLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, totalHeight - treeHeight - dividerSize - titleHeight));
			listLp.topMargin = treeHeight + dividerSize + titleHeight;
			adLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adLp.topMargin = listLp.topMargin;
			adLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}

		horizontalScroll.setLayoutParams(hsLp);
		dividerView.setLayoutParams(dividerLp);
		titleView.setLayoutParams(titleLp);
		imagesList.setLayoutParams(listLp);
		adLayout.setLayoutParams(adLp);
		// Recomputed here because the fixed tree width depends on the orientation and size just
		// applied.
		updateContentWidth();
	}

	private void loadFolders()
	{
		ArrayList<ListItem> folders = new ArrayList<>();
		// The raw cast lets the ListItem list be filled by getFolderCounts. The tree is built
		// later on uiHandler's queue. With no handler, no tree is built.
		AppState.storageHelper.getFolderCounts((ArrayList) folders);
		Handler handler = uiHandler;
		if (handler != null)
			handler.post(() -> refreshFolders(folders));
	}

	private void refreshFolders(ArrayList<ListItem> folders)
	{
		buildFolderTree(folders);
	}

	private void buildFolderTree(ArrayList<ListItem> folders)
	{
		TreeNode root = folderAdapter.getRoot();
		// The tree is rebuilt from scratch on every load, so folders that are gone disappear.
		root.children.clear();
		ArrayList<AutocompleteRecord> roots = AppState.storageHelper.joinFilterIdsList(null);
		ArrayList<ListItem> unrootedItems = new ArrayList<>();

		for (ListItem item : folders)
		{
			// Only items with a path and neither flag set become tree entries.
			if (item.folderPath == null || item.expanded || item.loaded)
				continue;

			String matchingRoot = findMatchingRoot(item.folderPath, roots);
			if (matchingRoot == null)
				unrootedItems.add(item);
			else
				addFolderPath(root, item.folderPath, matchingRoot, true);
		}

		// folders outside every known root are placed below their common parent
		String fallbackRoot = findCommonRoot(unrootedItems);
		// These go in without a root node, so their folders hang directly under the tree root,
		// keyed from the common parent downward.
		for (ListItem item : unrootedItems)
			addFolderPath(root, item.folderPath, fallbackRoot, false);

		folderAdapter.rebuildVisible();
		updateContentWidth();
		if (folderAdapter.getCount() > 0)
		{
			// findNodeByPath expands the ancestors of the match. The visible rows are rebuilt
			// again so the match and its parents are shown before it is selected.
			TreeNode selectedNode = findNodeByPath(root, quickLinkSource.getFirst());
			if (selectedNode != null)
			{
				folderAdapter.rebuildVisible();
				showFolder(selectedNode, false);
			}
			else
			{
				// With no match, the first visible row is opened and passed on as a user choice.
				TreeNode first = folderAdapter.getItem(0);
				showFolder(first, true);
			}
		}
	}

	private static TreeNode createNode(String name, String key, String folderPath)
	{
		return new TreeNode(name, key);
	}

	// Returns the longest root path that contains the given path, or null
	private String findMatchingRoot(String path, ArrayList<AutocompleteRecord> roots)
	{
		path = normalizePath(path);
		String matchingRoot = null;
		for (AutocompleteRecord record : roots)
		{
			String rootPath = normalizePath(record.searchTerm);
			// Of all roots containing the path, the longest wins. With roots /sdcard and
			// /sdcard/DCIM, the path /sdcard/DCIM/Camera gets /sdcard/DCIM.
			if (isSubPath(path, rootPath) && (matchingRoot == null || rootPath.length() > matchingRoot.length()))
				matchingRoot = rootPath;
		}
		return matchingRoot;
	}

	private String findCommonRoot(ArrayList<ListItem> items)
	{
		if (items.isEmpty())
			return "";
		// Starts at the first item's parent and climbs until every item lies under the candidate.
		// For /a/b/c and /a/d, /a/b fails for /a/d and /a succeeds. An empty list, or reaching a
		// path with no parent, gives "".
		File parent = new File(normalizePath(items.get(0).folderPath)).getParentFile();
		String candidate = parent == null ? "" : normalizePath(parent.getAbsolutePath());

		while (candidate.length() > 0)
		{
			boolean ok = true;
			for (ListItem item : items)
			{
				if (!isSubPath(normalizePath(item.folderPath), candidate))
				{
					ok = false;
					break;
				}
			}
			if (ok)
				return candidate;
			File candidateParent = new File(candidate).getParentFile();
			candidate = candidateParent == null ? "" : normalizePath(candidateParent.getAbsolutePath());
		}

		return "";
	}

	private void addFolderPath(TreeNode root, String path, String rootPath, boolean addRootNode)
	{
		path = normalizePath(path);
		rootPath = normalizePath(rootPath);
		String relativePath = path;
		if (isSubPath(path, rootPath))
			relativePath = path.substring(rootPath.length());

		// Splits on runs of forward or back slashes. The empty first part from a leading slash is
		// skipped below.
		String[] parts = relativePath.split("[\\\\/]+");
		TreeNode current = root;
		String currentPath = rootPath;

		// With a root node, the path's folders sit under one node keyed by the full root path. It
		// is named by its last component, or by the whole path when that name is empty.
		if (addRootNode && rootPath.length() > 0)
		{
			String rootName = new File(rootPath).getName();
			if (rootName.length() == 0)
				rootName = rootPath;
			TreeNode node = current.children.get(rootPath);
			if (node == null)
			{
				node = new TreeNode(rootName, rootPath);
				current.children.put(rootPath, node);
			}
			current = node;
		}

		for (String part : parts)
		{
			if (part.length() == 0)
				continue;
			if (currentPath.length() == 0)
				currentPath = new File(File.separator, part).getAbsolutePath();
			else
				currentPath = new File(currentPath, part).getAbsolutePath();

			String nodeKey = currentPath;
			// Keys are absolute paths, so computeIfAbsent reuses an existing node and folders with
			// a common prefix share branches. For root /sdcard/DCIM and /sdcard/DCIM/Camera/x,
			// nodes /sdcard/DCIM/Camera and /sdcard/DCIM/Camera/x are made or reused under the
			// root node.
			current = current.children.computeIfAbsent(nodeKey, key -> createNode(part, nodeKey, key));
		}
	}

	private boolean isSubPath(String path, String parentPath)
	{
		if (parentPath == null || parentPath.length() == 0)
			return false;
		// Requiring the separator after the prefix keeps /sdcard/DCIMX from counting as inside
		// /sdcard/DCIM. An empty parent never contains anything.
		return path.equals(parentPath) || path.startsWith(parentPath + File.separator);
	}

	private String normalizePath(String path)
	{
		if (path == null)
			return "";
		// Made absolute, with trailing separators removed but one character kept, so "/" stays "/"
		// and "/a/b/" becomes "/a/b". This lets key comparisons match.
		String normalized = new File(path).getAbsolutePath();
		while (normalized.length() > 1 && (normalized.endsWith("/") || normalized.endsWith("\\")))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	// Finds the node with the given path and expands its ancestors
	private TreeNode findNodeByPath(TreeNode root, String path)
	{
		if (path == null)
			return null;
		// Depth-first, in the iteration order of the children, returning the first exact key
		// match. Only the ancestors are set expanded on the way back, not the match itself.
		for (TreeNode child : root.children.values())
		{
			if (path.equals(child.key))
				return child;
			TreeNode descendant = findNodeByPath(child, path);
			if (descendant != null)
			{
				child.expanded = true;
				return descendant;
			}
		}
		return null;
	}

	private void openNode(TreeNode node)
	{
		showFolder(node, true);
	}

	private void showFolder(TreeNode node, boolean fromUser)
	{
		// The image list is then switched to a folder item whose path is the node's key. fromUser
		// is passed through to switchToView.
		folderAdapter.select(node);
		titleView.setText(node.name);

		ListItem current = new ItemWithChildren();
		current.title = node.name;
		current.folderPath = node.key;
		switchToView(current, null, fromUser);
		imagesList.setVisibility(View.VISIBLE);
		somethingList.setVisibility(View.GONE);
		updateTitle2();
		// Relaid out afterwards so the image list just made visible gets its place.
		updateLayout();
	}

	private void updateTitle2()
	{
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(R.string.general_hierarchicalFolders);
	}

	private void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes the adapter's visible rows, so collapsed folders are not counted.
		openNode(folderAdapter.getItem(position));
	}

	@Override
	public void onNavItemClicked(int itemId)
	{
		switch (itemId)
		{
			case 1:
				ListOfSomethingLauncher.startFolders(this, launchMode);
				break;
			case 2:
				ListOfSomethingLauncher.startNestedFoldersDefault(this, null, 1, launchMode, false, 0);
				break;
			case 16:
				// this screen is already shown
				break;
			case 3:
				ListOfSomethingLauncher.startAlbums(this, launchMode);
				break;
			case 4:
				ListOfSomethingLauncher.startTags(this, launchMode);
				break;
			case 5:
				ListOfSomethingLauncher.startRatings(this, launchMode);
				break;
			case 6:
				ListOfSomethingLauncher.startFavorites(this, launchMode);
				break;
			case 7:
				// Protected folders open only through the password/PIN check, as from the drawer.
				onClickProtectedFoldersButton(null);
				break;
			case 8:
				ListOfSomethingLauncher.startVideos(this, launchMode);
				break;
			case 10:
				ListOfSomethingLauncher.startAllMedia(this, launchMode);
				break;
			case 11:
				ListOfSomethingLauncher.startOfflineMedia(this, launchMode);
				break;
			case 12:
				ListOfSomethingLauncher.startOutOfSync(this, launchMode);
				break;
			case 13:
				ListOfSomethingLauncher.startMap(this, null, launchMode, false);
				break;
			case 14:
				ListOfSomethingLauncher.startCloudServices(this, launchMode);
				break;
			case 15:
				ListOfSomethingLauncher.startRecycleBin(this, launchMode);
				break;
			default:
				// Ids not handled here go to the base class.
				super.onNavItemClicked(itemId);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean ret = super.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.toggleHierarchicalOrientationMenuItem);
		if (item != null)
		{
			// The base menu shows this toggle only if it is unhidden here. Its title names the
			// orientation it will switch to.
			item.setVisible(true);
			updateOrientationMenuTitle(item);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.toggleHierarchicalOrientationMenuItem)
		{
			// The flag is flipped and saved before updateLayout runs, which reads it to place the
			// views.
			AppState.hierarchicalFoldersHorizontal = !AppState.hierarchicalFoldersHorizontal;
			PreferencesWriter.saveAllPreferences(this);
			updateOrientationMenuTitle(item);
			updateLayout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateOrientationMenuTitle(MenuItem item)
	{
		item.setTitle(AppState.hierarchicalFoldersHorizontal ? R.string.hierarchicalFolders_useVerticalLayout : R.string.hierarchicalFolders_useHorizontalLayout);
	}

	// Widens the tree's scroll content so the deepest, longest folder name fits
	private void updateContentWidth()
	{
		if (listView == null || horizontalScroll == null)
			return;

		Paint paint = new Paint();
		// Labels are measured at 15 scaled pixels per sp.
		paint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
		float maxContentWidth = measureMaxTextWidth(folderAdapter.getRoot(), paint, 0);
		// Before the first layout, the screen width is used in place of mainLayout's width.
		int viewportWidth = mainLayout != null && mainLayout.getWidth() > 0 ? mainLayout.getWidth() : getResources().getDisplayMetrics().widthPixels;
		int dividerSize = Math.max(1, (int) Utils.dpToPx(1));
		// Repeats updateLayout's tree width formula, so the content is never narrower than the
		// tree pane.
		int fixedWidth = AppState.hierarchicalFoldersHorizontal ? Math.round(0.4f * (viewportWidth - dividerSize)) : viewportWidth;
		// For example, a 432px pane and a widest row of 500px with 24dp of padding at density 3
		// (72px) give 572.
		int contentWidth = Math.max(fixedWidth, (int) Math.ceil(maxContentWidth + Utils.dpToPx(24)));
		horizontalScroll.setContentWidth(contentWidth);
	}

	private float measureMaxTextWidth(TreeNode node, Paint paint, int depth)
	{
		float maxWidth = 0;
		for (TreeNode child : node.children.values())
		{
			// Each row's indent is 65dp plus 14dp per level, so depth 2 gives 93dp. Every node in
			// the tree is measured, including collapsed ones.
			int indent = 14 * depth + 65;
			float childWidth = Utils.dpToPx(indent) + paint.measureText(child.name);
			maxWidth = Math.max(maxWidth, childWidth);
			maxWidth = Math.max(maxWidth, measureMaxTextWidth(child, paint, depth + 1));
		}
		return maxWidth;
	}

	@Override
	public void updateSwipeRefresh()
	{
		// Pull-to-refresh stays off on this screen whatever the base class would set.
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setEnabled(false);
	}

	@Override
	public void applyNewList(ArrayList listItems)
	{
		super.applyNewList(listItems);
		// Every new list reloads the folder tree as well.
		loadFolders();
	}
}
