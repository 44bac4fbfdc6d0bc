/*
 * Drives the folder-tree screen end to end. setUp seeds two folders in the database and sets the
 * paid state, and the test adds two video rows, opens the start screen, checks the per-folder
 * counts, then reaches the tree screen from the drawer. findList walks the window's views to the
 * first ListView, and tapRow clicks tree rows through that list's adapter, expanding collapsed
 * parents until the wanted name appears. After each tap the test checks the picture grid shown
 * beside the tree.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import app.adapters.FolderTreeAdapter.TreeNode;
import app.adapters.ListItem;
import com.evsario.photo.TestApp;
import java.io.File;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's folder tree lists the folders; tapping one shows its pictures beside the tree. */
@RunWith(RobolectricTestRunner.class)
public class HierarchicalFoldersTest
{
	@Before
	public void setUp() throws Exception
	{
		TestApp.newProcess();
		BrowseData.twoFoldersInDatabase();
		BrowseData.paid(true);
	}

	/**
	 * Searches depth-first, children in index order. It returns the view itself if it is a
	 * ListView, otherwise the first ListView among its descendants, or null when there is none, so
	 * with several lists the earliest in traversal order is the one used.
	 */
	static ListView findList(View v)
	{
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Taps the row named name, opening the folders above it first. */
	private static void tapRow(ListView tree, String name) throws Exception
	{
		// Each round either clicks the named row and returns, or expands one collapsed row that
		// has children and searches again. So a row is found if it shows after at most seven
		// expansions; once nothing is left to expand, the remaining rounds repeat the same search
		// and the AssertionError follows.
		for (int round = 0; round < 8; round++)
		{
			int count = tree.getAdapter().getCount();
			for (int i = 0; i < count; i++)
				if (name.equals(((TreeNode) tree.getAdapter().getItem(i)).name))
				{
					// No view is passed and the position doubles as the id, so the tree's click
					// handling must work from the position alone; settle then lets the click's
					// follow-up work run before the caller asserts.
					tree.performItemClick(null, i, i);
					TestApp.settle();
					return;
				}
			for (int i = 0; i < count; i++)
			{
				TreeNode node = (TreeNode) tree.getAdapter().getItem(i);
				if (!node.children.isEmpty() && !node.expanded)
				{
					tree.performItemClick(null, i, i);
					TestApp.settle();
					// Only one expansion happens per round, because expanding changes the
					// adapter's rows and count; the next round restarts with a fresh count rather
					// than stale positions.
					break;
				}
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** With a clip in A and a folder of clips only: the folder list counts the clips too, and the tree lists and shows them. */
	@Test
	public void treeRowOpensItsFolderPictures() throws Exception
	{
		// a3.mp4 joins folder A and c1.mp4 makes a new folder Clips holding only a video. Both
		// files are created on disk before ImageRows.add, which reads their length and
		// modification time.
		File clip = new File(TestApp.storage(), "Movies/Clips/c1.mp4"), clipInA = new File(TestApp.storage(), "Pictures/A/a3.mp4");
		clip.getParentFile().mkdirs();
		clip.createNewFile();
		clipInA.createNewFile();
		ImageRows.add(clip, clipInA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListOfSomethingActivity folders = (ListOfSomethingActivity) TestApp.follow(main);
		TestApp.settle();
		// Keying a TreeMap by subtitle sorts the folders, so toString has a fixed order. A's 3
		// includes a3.mp4, and Clips' 1 is its lone video.
		TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		for (Object o : folders.somethingList.items)
			counts.put(((ListItem) o).subtitle, ((ListItem) o).imageCount);
		assertEquals("{A=3, B=1, Clips=1}", counts.toString());
		// Drawer entry 16, which the next assertion expects to start HierarchicalFoldersActivity.
		folders.onNavItemClicked(16);
		Activity next = TestApp.follow(folders);
		assertTrue(next instanceof HierarchicalFoldersActivity);
		HierarchicalFoldersActivity tree = (HierarchicalFoldersActivity) next;
		TestApp.settle();

		ListView rows = findList(tree.getWindow().getDecorView());
		// Each tap replaces the grid: B shows only b1.jpg, A then shows the three items counted
		// above, and Clips shows its single video.
		tapRow(rows, "B");
		assertEquals(java.util.Arrays.asList("b1.jpg"), SortFoldersTest.files(tree));
		tapRow(rows, "A");
		assertEquals(3, tree.imagesList.visibleImages.size());
		tapRow(rows, "Clips");
		assertEquals(java.util.Arrays.asList("c1.mp4"), SortFoldersTest.files(tree));
	}
}
