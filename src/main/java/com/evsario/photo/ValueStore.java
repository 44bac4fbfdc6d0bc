/*
 * Thread-safe store of int values keyed by name, folder and index, searched linearly; a missing
 * key reads as 0, so an absent entry and a stored 0 look alike.
 */
package com.evsario.photo;

import java.util.ArrayList;

public class ValueStore
{
	static class Entry
	{
		String folder;
		String name;
		int index;
		int value;

		public Entry(String name, String folder, int index, int value)
		{
			this.name = name;
			this.folder = folder;
			this.index = index;
			this.value = value;
		}
	}

	private ArrayList entries = new ArrayList();

	public synchronized void clear()
	{
		entries.clear();
	}

	public synchronized int getValue(String name, String folder, int index)
	{
		Entry entry = findEntry(name, folder, index);
		return entry != null ? entry.value : 0;
	}

	public synchronized Entry findEntry(String name, String folder, int index)
	{
		// A null name matches "" and a null folder matches "root".
		if (name == null) name = "";
		if (folder == null) folder = "root";
		for (Object e : entries)
		{
			Entry entry = (Entry) e;
			boolean matchname = name.equals(entry.name);
			boolean matchfolder = folder.equals(entry.folder);
			if (matchname && matchfolder && index == entry.index)
			{
				return entry;
			}
		}
		return null;
	}

	public synchronized void put(String name, String folder, int index, int value)
	{
		if (name == null) name = "";
		if (folder == null) folder = "root";
		// An existing key is updated in place, so each key has at most one entry; calling
		// findEntry while holding the lock works because Java monitors are reentrant.
		Entry entry = findEntry(name, folder, index);
		if (entry == null)
		{
			Entry e = new Entry(name, folder, index, value);
			entries.add(e);
		}
		else
		{
			entry.value = value;
		}
	}

}
