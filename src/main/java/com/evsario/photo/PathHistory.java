/*
 * Keeps a navigation trail of folder entries with a current position, in the manner of a browser
 * history. Each HistoryEntry carries a type, a name and a path, and the builders fill them
 * differently: file paths and slash paths go into type, database ids into path. Every rebuild ends
 * with ensureRootEntry, which keeps an entry with null type and null path at index 0, and then
 * selects the last entry. toPathString and toNameString turn the trail back into ;;-joined
 * strings.
 */
package com.evsario.photo;

import app.cloud.CachedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PathHistory {
  ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

  int currentIndex = -1;

  /**
   * The root is recognised only by null type and null path at index 0. Inserting it shifts every
   * entry right, so currentIndex is bumped to keep pointing at the same entry; from -1 it becomes
   * 0, the root itself.
   */
  private void ensureRootEntry() {
    if (entries.size() > 0) {
      HistoryEntry historyEntry = entries.get(0);
      if (historyEntry.type == null && historyEntry.path == null) {
        return;
      }
    }

    HistoryEntry historyEntry = new HistoryEntry(null, "root", null);
    entries.add(0, historyEntry);
    currentIndex++;
  }

  public void prependEntry(String type, String name, String path, boolean select) {
    HistoryEntry historyEntry = new HistoryEntry(type, name, path);
    entries.add(0, historyEntry);
    if (select) {
      selectLast();
    }
  }

  public void appendEntry(String type, String name, String path, boolean select) {
    HistoryEntry historyEntry = new HistoryEntry(type, name, path);
    entries.add(historyEntry);
    if (select) {
      selectLast();
    }
  }

  public void navigateTo(String type, String name, String path, boolean select) {
    HistoryEntry historyEntry = new HistoryEntry(type, name, path);
    int idx = -1;

    if ((type == null && path == null) && entries.size() > 0) {
      HistoryEntry firstEntry = entries.get(0);
      if (firstEntry.type == null && firstEntry.path == null) {
        idx = 0;
      }
    }

    if (path != null)
      idx = indexOfPath(path);
    else if (type != null)
      idx = indexOfName(type);

    // Example: entries [root, A, B, C] with currentIndex 1 and a new target D remove B and C,
    // append D, and with select the index becomes 2. A target already in the trail only moves the
    // index and keeps later entries.
    if (idx == -1) {
      // Drop everything after the current entry before adding the new one
      while (entries.size() > currentIndex + 1) {
        entries.remove(currentIndex + 1);
      }
      entries.add(historyEntry);
      if (select) {
        selectLast();
      }
    } else {
      if (select) {
        currentIndex = idx;
      }
    }

    ensureRootEntry();
  }

  public void clear() {
    entries.clear();
    currentIndex = -1;
  }

  /**
   * Looks up all ;;-separated ids in one query; ids missing from the result are skipped and add
   * nothing to the built path. For ids 7;;9 naming folders A and B, the entries get types /A and
   * /A/B with paths 7 and 9.
   */
  public void setPathsFromNames(String pathString, int type) {
    clear();
    String ar[] = pathString.split(";;");
    String dbNamesStr = AppUtils.joinQuoted(new ArrayList<String>(Arrays.asList(ar)), ",", "'");
    ArrayList<CachedFile> folderList = AppGlobals.databaseHelper.getCloudFoldersByIds(dbNamesStr, type);

    String currentPath = "";
    CachedFile item;
    for (String historyEntryName : ar) {
      item = findItemByName(folderList, historyEntryName);
      if (item == null)
        continue;
      currentPath = currentPath + "/" + item.name;
      appendEntry(currentPath, item.name, historyEntryName, false);
    }

    ensureRootEntry();

    selectLast();
  }

  public void setPathFromFile(String path) {
    if (path == null)
      return;

    clear();
    File file = new File(path);

    // Walks from the file up to the filesystem root, prepending so the shallowest folder ends up
    // first and leaving out the bare /. For /sdcard/DCIM this gives /sdcard then /sdcard/DCIM, and
    // the root entry goes in front.
    while (file != null) {
      if (!file.getAbsolutePath().equals("/"))
        prependEntry(file.getAbsolutePath(), null, null, false);
      file = file.getParentFile();
    }

    ensureRootEntry();
    selectLast();
  }

  public void setPathFromSlashes(String s, int type) {
    clear();
    AppGlobals.databaseHelper.loadFolders(type);
    String ar[] = s.split("/");
    ArrayList<String> namesList = new ArrayList<>(Arrays.asList(ar));
    ArrayList<String> nonEmptyNamesList = new ArrayList<String>();

    // Leading, trailing or doubled slashes give empty pieces, which are dropped here, so /a//b
    // yields types /a and /a/b.
    for (String e : namesList)
      if (!(e == null || e.equals("")))
        nonEmptyNamesList.add(e);

    String currentPath = "";
    for (String historyEntryName : nonEmptyNamesList) {
      currentPath = currentPath + "/" + historyEntryName;
      appendEntry(currentPath, historyEntryName, null, false);
    }

    ensureRootEntry();

    selectLast();
  }

  public void setPathsFromSemicolons(String s) {
    clear();
    if (s == null)
      return;

    String ar[] = s.split(";;");
    ArrayList<String> stringPathsList = new ArrayList<>(Arrays.asList(ar));

    for (String path : stringPathsList) {
      appendEntry(path, path != null ? new java.io.File(path).getName() : "", "", false);
    }

    ensureRootEntry();

    selectLast();
  }

  public CachedFile findItemByName(ArrayList<CachedFile> list, String name) {
    for (CachedFile item : list) {
      if (item.path != null && item.path.equals(name))
        return item;
    }

    return null;
  }

  /**
   * Appends the type of each entry up to and including currentIndex; a negative index still emits
   * the first entry. With three entries, index 1 and virtualPathStr x, the result is the first two
   * types and then x, joined by ;;. The separator before virtualPathStr is added only if an entry
   * was written.
   */
  public String toPathString(String virtualPathStr) {
    StringBuilder idStringBuilder = new StringBuilder(1000);
    boolean first = true, firstLoop = true;
    int idx = 0;

    // Joins the entries up to and including the current one
    for (HistoryEntry entry : entries) {
      if (!firstLoop)
        idStringBuilder.append(";;");
      idStringBuilder.append(entry.type);
      first = false;
      if (currentIndex <= idx) {
        break;
      }
      firstLoop = false;
      idx++;
    }

    if (virtualPathStr != null) {
      if (!first)
        idStringBuilder.append(";;");
      idStringBuilder.append(virtualPathStr);
    }
    return idStringBuilder.toString();
  }

  /**
   * Unlike toPathString, this ignores currentIndex and joins the path of every entry that has one,
   * so the root and slash-built entries are left out.
   */
  public String toNameString() {
    StringBuilder nameStringBuilder = new StringBuilder(1000);

    boolean firstLoop = true;
    for (HistoryEntry entry : entries) {
      if (entry.path == null)
        continue;

      if (!firstLoop)
        nameStringBuilder.append(";;");
      nameStringBuilder.append(entry.path);
      firstLoop = false;
    }

    return nameStringBuilder.toString();
  }

  public int indexOfPath(String s) {
    if (s != null) {
      int i = 0;
      for (HistoryEntry entry : entries) {
        if (s.equals(entry.type))
          return i;
        i++;
      }
    }

    return -1;
  }

  public int indexOfName(String s) {
    if (s != null) {
      int i = 0;
      for (HistoryEntry entry : entries) {
        if (s.equals(entry.path))
          return i;
        i++;
      }
    }

    return -1;
  }

  public ArrayList<HistoryEntry> getEntries() {
    return entries;
  }

  public HistoryEntry getCurrent() {
    if (currentIndex < 0 || entries.size() <= currentIndex)
      return null;
    return entries.get(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void moveBack() {
    currentIndex--;
    if (currentIndex < 0)
      currentIndex = -1;
  }

  public void selectLast() {
    currentIndex = entries.size() - 1;
  }
}
