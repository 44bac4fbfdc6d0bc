/*
 * Keeps a navigation trail of PathEntry objects, with currentIndex marking the current one.
 * pushEntry moves forward like browser history: it reuses a matching entry, or cuts off the
 * entries past the cursor before appending. Each restore method rebuilds the trail from one
 * serialized form and, given non-null input, ends with ensureRoot and then moveToLast. serialize
 * and toPathString write the forms that restoreFromKeys and restoreFromList read.
 */
package com.evsario.photo;

import app.drive.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class BrowseHistory {
   /**
    * Entries of the current path, starting at the root. Each entry holds a path, a name and a key.
    */
   ArrayList entries = new ArrayList();
   /**
    * Index of the current entry in "entries".
    */
   int currentIndex = -1;

   /**
    * Makes entries[0] a root entry with null path and null key. It inserts one when the list is
    * empty or its first entry has a path or key. currentIndex is incremented so it keeps pointing
    * at the same entry, and on an empty list -1 becomes 0.
    */
   private void ensureRoot() {
      if (this.entries.size() > 0) {
         PathEntry entry = (PathEntry)this.entries.get(0);
         if (entry.key != null || entry.path != null) {
            PathEntry rootEntry = new PathEntry((String)null, "root", (String)null);
            this.entries.add(0, rootEntry);
            ++this.currentIndex;
            return;
         }
      } else {
         PathEntry rootEntry = new PathEntry((String)null, "root", (String)null);
         this.entries.add(0, rootEntry);
         ++this.currentIndex;
         return;
      }

   }

   /**
    * currentIndex is not shifted here, so restoreFromFilePath passes false and calls moveToLast
    * once at the end.
    */
   public void addAtStart(String path, String name, String key, boolean moveToLast) {
      PathEntry entry = new PathEntry(path, name, key);
      this.entries.add(0, entry);
      if (moveToLast) {
         this.moveToLast();
      }

   }

   public void addAtEnd(String path, String name, String key, boolean moveToLast) {
      PathEntry entry = new PathEntry(path, name, key);
      this.entries.add(entry);
      if (moveToLast) {
         this.moveToLast();
      }

   }

   /**
    * Looks up an existing entry by key, else by path, else takes entries[0] if it has neither path
    * nor key. A new entry first removes all entries after the cursor: [root, /a, /b, /c] with
    * cursor 1 plus /d gives [root, /a, /d], and cursor -1 empties the list. A found entry is not
    * moved; it only becomes current when moveToLast is set. ensureRoot runs last to put back a
    * root lost when the list was emptied.
    */
   public void pushEntry(String path, String name, String key, boolean moveToLast) {
      int i = -1;
      if (path == null && key == null && this.entries.size() > 0) {
         PathEntry pe = (PathEntry)this.entries.get(0);
         if (pe.path == null && pe.key == null) {
            i = 0;
         }
      }

      if (key != null) {
         i = this.indexOfKey(key);
      } else if (path != null) {
         i = this.indexOfPath(path);
      }

      if (i == -1) {
         PathEntry entry = new PathEntry(path, name, key);

         while(this.entries.size() > this.currentIndex + 1) {
            this.entries.remove(this.currentIndex + 1);
         }

         this.entries.add(entry);
         if (moveToLast) {
            this.moveToLast();
         }
      } else if (moveToLast) {
         this.currentIndex = i;
      }

      this.ensureRoot();
   }

   public void reset() {
      this.entries.clear();
      this.currentIndex = -1;
   }

   public void restoreFromKeys(String pathKeys, int randomId) {
      this.reset();
      String[] keys = pathKeys.split(";;");
      ArrayList keysArray = new ArrayList(Arrays.asList(keys));
      String keysString = Utils.joinQuoted(keysArray, ",", "'");
      ArrayList items = AppState.storageHelper.getCloudFoldersByIds(keysString, randomId);
      String path = "";
      String[] keyArray = keys;
      int count = keys.length;

      // Found items extend the running path, so keys whose items are named A and B give "/A" and
      // "/A/B". A key with no matching item is skipped and adds no segment.
      for(int index = 0; index < count; ++index) {
         String s = keyArray[index];
         FolderItem item = this.findItem(items, s);
         if (item != null) {
            path = path + "/" + item.name;
            this.addAtEnd(path, item.name, s, false);
         }
      }

      this.ensureRoot();
      this.moveToLast();
   }

   /**
    * A null filePath leaves the history as it was. Walking up through getParentFile and inserting
    * each file at the start puts ancestors first, so "/a/b" gives "/a" then "/a/b". "/" itself is
    * skipped, and ensureRoot adds the root.
    */
   public void restoreFromFilePath(String filePath) {
      if (filePath != null) {
         this.reset();

         for(File file = new File(filePath); file != null; file = file.getParentFile()) {
            if (!file.getAbsolutePath().equals("/")) {
               this.addAtStart(file.getAbsolutePath(), (String)null, (String)null, false);
            }
         }

         this.ensureRoot();
         this.moveToLast();
      }
   }

   /**
    * Like the other restore methods, this starts from an empty history. Empty segments are
    * dropped: "/a//b/" gives "/a" and "/a/b".
    */
   public void restoreFromSlashPath(String path, int randomId) {
      this.reset();
      String[] dirs = path.split("/");
      ArrayList dirList = new ArrayList(Arrays.asList(dirs));
      ArrayList existingDirs = new ArrayList();
      Iterator dirIterator = dirList.iterator();

      while(dirIterator.hasNext()) {
         String dir = (String)dirIterator.next();
         if (dir != null && !dir.equals("")) {
            existingDirs.add(dir);
         }
      }

      String currentPath = "";
      Iterator existingIterator = existingDirs.iterator();

      while(existingIterator.hasNext()) {
         String existingDir = (String)existingIterator.next();
         currentPath = currentPath + "/" + existingDir;
         this.addAtEnd(currentPath, existingDir, (String)null, false);
      }

      this.ensureRoot();
      this.moveToLast();
   }

   /**
    * A null path leaves an empty history with currentIndex -1 and no root. Otherwise each
    * ";;"-separated item, in the form toPathString writes, becomes an entry named by its last
    * segment.
    */
   public void restoreFromList(String path) {
      this.reset();
      if (path != null) {
         String[] dirs = path.split(";;");
         ArrayList dirList = new ArrayList(Arrays.asList(dirs));
         Iterator dirIterator = dirList.iterator();

         while(true) {
            while(dirIterator.hasNext()) {
               String dir = (String)dirIterator.next();
               this.addAtEnd(dir, dir != null ? (new File(dir)).getName() : "", "", false);
            }

            this.ensureRoot();
            this.moveToLast();
            return;
         }
      }
   }

   /**
    * Returns the first item whose id equals key, or null; items with a null id never match.
    */
   public FolderItem findItem(ArrayList items, String key) {
      Iterator itemIterator = items.iterator();

      FolderItem item;
      do {
         if (!itemIterator.hasNext()) {
            return null;
         }

         item = (FolderItem)itemIterator.next();
      } while(item.id == null || !item.id.equals(key));

      return item;
   }

   /**
    * Writes the keys of entries 0 through currentIndex joined by ";;", then addKey. Each key is
    * appended before the cursor test, so entry 0 is written even at cursor -1. StringBuilder
    * writes a null key, such as the root's, as "null": [root, A, B] with cursor 1 and addKey C
    * gives "null;;A;;C". nothingWritten is true only for an empty list.
    */
   public String serialize(String addKey) {
      StringBuilder sb = new StringBuilder(1000);
      boolean first = true;
      boolean nothingWritten = false;
      int position = 0;
      Iterator entryIterator = this.entries.iterator();

      // Keys of the entries up to and including the current one.
      while(true) {
         if (!entryIterator.hasNext()) {
            nothingWritten = first;
            break;
         }

         PathEntry e = (PathEntry)entryIterator.next();
         if (!first) {
            sb.append(";;");
         }

         sb.append(e.key);
         if (this.currentIndex <= position) {
            break;
         }

         position++;
         first = false;
      }

      if (addKey != null) {
         if (!nothingWritten) {
            sb.append(";;");
         }

         sb.append(addKey);
      }

      return sb.toString();
   }

   /**
    * Covers all entries, not just those up to the cursor; null paths such as the root's are left
    * out along with their separator.
    */
   public String toPathString() {
      StringBuilder sb = new StringBuilder(1000);
      boolean first = true;
      Iterator entryIterator = this.entries.iterator();

      while(entryIterator.hasNext()) {
         PathEntry e = (PathEntry)entryIterator.next();
         if (e.path != null) {
            if (!first) {
               sb.append(";;");
            }

            sb.append(e.path);
            first = false;
         }
      }

      return sb.toString();
   }

   public int indexOfKey(String key) {
      if (key != null) {
         int i = 0;
         Iterator entryIterator = this.entries.iterator();

         while(entryIterator.hasNext()) {
            PathEntry e = (PathEntry)entryIterator.next();
            if (key.equals(e.key)) {
               return i;
            }

            ++i;
         }
      }

      return -1;
   }

   public int indexOfPath(String path) {
      if (path != null) {
         int i = 0;
         Iterator entryIterator = this.entries.iterator();

         while(entryIterator.hasNext()) {
            PathEntry e = (PathEntry)entryIterator.next();
            if (path.equals(e.path)) {
               return i;
            }

            ++i;
         }
      }

      return -1;
   }

   /**
    * Returns the live list; callers that change it can leave currentIndex out of range, which
    * getCurrent checks for.
    */
   public ArrayList getEntries() {
      return this.entries;
   }

   public PathEntry getCurrent() {
      if (this.currentIndex >= 0 && this.entries.size() > this.currentIndex) {
         return (PathEntry)this.entries.get(this.currentIndex);
      } else {
         return null;
      }
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   /**
    * Entries past the cursor stay in the list until pushEntry appends a new one and cuts them off.
    */
   public void goBack() {
      --this.currentIndex;
      if (this.currentIndex < 0) {
         this.currentIndex = -1;
      }

   }

   public void moveToLast() {
      this.currentIndex = this.entries.size() - 1;
   }
}
