/*
 * Finds storage volume paths on an Android device and caches the results. scanVolumes gathers
 * candidates from the app's external files directories and, below API 30, also from legacy primary
 * storage and a mount table; it then resolves /mnt aliases and drops duplicates. loadVolumes
 * caches the default scan (no mount file, resolveFuse true) in a lock-guarded VolumeCache, while
 * collectVolumePaths and findExternalPath each cache their own derived result. reset clears all
 * three, so the next default call rescans; scans of a caller-supplied mount file are never cached.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.evsario.photo.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class StorageVolumes {
	/**
	 * Removable volume paths from the default collectVolumePaths call; null means not computed
	 * yet, an empty list is a cached answer.
	 */
	private static volatile ArrayList cachedVolumes = null;
	/**
	 * First removable path from the default findExternalPath call; a null result is never stored,
	 * so that case recomputes on each call.
	 */
	private static volatile String cachedPrimary = null;

	/**
	 * One candidate volume: path is where it was found, resolvedPath the end of its mount-map
	 * chain (or path itself), index its rank among removable volumes or -1, viaVold set for vold
	 * mount-table lines.
	 */
	public static class VolumeInfo {
		public final String path;
		public final boolean removable;
		public final boolean readOnly;
		public final int index;
		public boolean resolved = false;
		public String resolvedPath;
		public boolean viaVold;
		public String label;

		/**
		 * Argument order is path, readOnly, removable, index, viaVold, not the field declaration
		 * order.
		 */
		VolumeInfo(String p, boolean r, boolean rem, int i, boolean v) {
			path = p;
			readOnly = r;
			removable = rem;
			index = i;
			viaVold = v;
		}
	}

	private static final Object lock = new Object();
	// Immutable holder for the cached volume list; always replaced as a whole.
	private static final class VolumeCache {
		final List volumes;
		VolumeCache(List v) { volumes = v; }
	}
	/**
	 * A null list inside means the default scan has not run since startup or the last reset.
	 */
	private static volatile VolumeCache cache = new VolumeCache(null);

	/**
	 * Returns the resolvedPath of the first volume that is non-removable or resolves to
	 * /storage/emulated/0, else null; e.g. [removable /storage/ABCD, fixed /storage/emulated/0]
	 * yields /storage/emulated/0.
	 */
	public static String findDefaultPath(String mountuPath) {
		List volumes = listVolumes(mountuPath);
		for (Iterator i = volumes.iterator(); i.hasNext();)

		{
			VolumeInfo volumeInfo = (VolumeInfo) i.next();

			if (volumeInfo.removable && !volumeInfo.resolvedPath.equals("/storage/emulated/0"))
				continue;

			return volumeInfo.resolvedPath;
		}

		return null;
	}

	/**
	 * Exact string match on resolvedPath; entries whose resolvedPath is still null are skipped.
	 */
	public static boolean containsPath(List volumeInfos, String path) {
		for (Iterator i = volumeInfos.iterator(); i.hasNext();) {
			VolumeInfo volumeInfo = (VolumeInfo) i.next();

			if ((volumeInfo.resolvedPath != null) && volumeInfo.resolvedPath.equals(path)) {
				return true;
			}
		}

		return false;
	}

	public static String getDefaultPath() {
		return findDefaultPath(null);
	}

	/**
	 * True when path lies on the primary (default) storage volume.
	 */
	public static boolean isInPrimaryStorage(String path, Context context) {
		String primary = getDefaultPath();
		if (primary == null || path == null)
			return false;
		// The trailing separator keeps /storage/emulated/0 from matching /storage/emulated/01,
		// while the volume root itself matches by equality.
		return path.equals(primary) || path.startsWith(primary + "/");
	}

	public static ArrayList getAllVolumePaths() {
		return getVolumePaths(null);
	}

	public static ArrayList getVolumePaths(String mountuPath) {
		return collectVolumePaths(mountuPath, true);
	}

	/**
	 * Returns only removable volumes' resolved paths: first those holding one of the app's
	 * external files directories, then the rest in scan order; non-removable volumes never appear.
	 */
	public static ArrayList collectVolumePaths(String mountuPath, boolean resolveFuse) {
		// Only the default arguments use cachedVolumes, since other arguments can give a different
		// volume list.
		boolean useCache = (mountuPath == null) && resolveFuse;
		ArrayList cached = cachedVolumes;
		if (useCache && (cached != null))
			return cached;

		ArrayList result = new ArrayList();
		List volumes = loadVolumes(mountuPath, resolveFuse);

		// With one volume or none, an empty list is returned, and for the default scan cached until reset().
		if (volumes.size() <= 1) {
			if (useCache)
				cachedVolumes = result;
			return result;
		}

		for (Iterator i = volumes.iterator(); i.hasNext();)
			AppSettings.debugLog("storage1=" + ((StorageVolumes.VolumeInfo) i.next()).resolvedPath);

		// Each removable volume containing one of these directories is ranked ahead of the others.
		File[] external = AppSettings.appContext.getExternalFilesDirs(null);
		for (Iterator i = volumes.iterator(); i.hasNext();) {
			StorageVolumes.VolumeInfo v = (StorageVolumes.VolumeInfo) i.next();
			if (v.removable) {
				for (int j = 0; j < external.length; j++) {
					// result.contains keeps a volume from being added twice when several
					// directories lie under it.
					if ((external[j] != null) && external[j].getAbsolutePath().startsWith(v.resolvedPath) && !result.contains(v.resolvedPath))
						result.add(v.resolvedPath);
				}
			}
		}

		// Second pass appends removable volumes not yet listed; e.g. volumes [fixed A, removable
		// B, removable C] with an app directory on C give [C, B].
		for (Iterator i = volumes.iterator(); i.hasNext();) {
			StorageVolumes.VolumeInfo v = (StorageVolumes.VolumeInfo) i.next();

			AppSettings.debugLog("storage2=" + v.resolvedPath);
			if ((v.removable) && (!result.contains(v.resolvedPath)))
				result.add(v.resolvedPath);
		}

		if (useCache)
			cachedVolumes = result;
		return result;
	}

	/**
	 * Returns the first listed volume that is a string prefix of path, so /storage/AB would also
	 * match /storage/ABC/x; with one volume or none the list is empty and this returns null.
	 */
	public static String getVolumeContaining(String path) {
		ArrayList volumes = getAllVolumePaths();

		for (Iterator i = volumes.iterator(); i.hasNext();) {
			String vol = (String) i.next();
			if (path.startsWith(vol)) {
				return vol;
			}
		}

		return null;
	}

	public static String getExternalPath() {
		return findExternalPath(null);
	}

	/**
	 * Same ranking as collectVolumePaths but returns only the first removable path, or null; a
	 * non-null result is cached only for the default mount table.
	 */
	public static String findExternalPath(String mountuPath) {
		String cached = cachedPrimary;
		if ((mountuPath == null) && (cached != null))
			return cached;

		List volumes = listVolumes(mountuPath);

		// With a single volume there is nothing external to pick, so null is returned without
		// caching.
		if (volumes.size() <= 1)
			return null;

		for (Iterator i = volumes.iterator(); i.hasNext();)
			AppSettings.debugLog("storage1=" + ((StorageVolumes.VolumeInfo) i.next()).resolvedPath);

		File[] external = AppSettings.appContext.getExternalFilesDirs(null);
		for (Iterator i = volumes.iterator(); i.hasNext();) {
			StorageVolumes.VolumeInfo v = (StorageVolumes.VolumeInfo) i.next();
			if (v.removable) {
				for (int j = 0; j < external.length; j++) {
					if ((external[j] != null) && external[j].getAbsolutePath().startsWith(v.resolvedPath)) {
						if (mountuPath == null)
							cachedPrimary = v.resolvedPath;
						return v.resolvedPath;
					}
				}
			}
		}

		for (Iterator i = volumes.iterator(); i.hasNext();) {
			StorageVolumes.VolumeInfo v = (StorageVolumes.VolumeInfo) i.next();

			AppSettings.debugLog("storage2=" + v.resolvedPath);
			if (v.removable) {
				if (mountuPath == null)
					cachedPrimary = v.resolvedPath;
				return v.resolvedPath;
			}
		}

		return null;
	}

	public static List getVolumeInfos() {
		return listVolumes(null);
	}

	public static List listVolumes(String mountuPath) {
		return loadVolumes(mountuPath, true);
	}

	/**
	 * Any non-default argument bypasses the cache and scans afresh on every call.
	 */
	public static List loadVolumes(String mountuPath, boolean resolveFuse) {
		if ((mountuPath != null) || !resolveFuse) {
			return scanVolumes(mountuPath, resolveFuse);
		}
		// Only the default scan is cached; callers always get their own copy.
		List snapshot = cache.volumes;
		if (snapshot == null) {
			// Scan once under the lock and publish the result, unless reset()
			// replaced the cache in the meantime.
			synchronized (lock) {
				VolumeCache c = cache;
				snapshot = c.volumes;
				if (snapshot == null) {
					// Wrapped unmodifiable so the shared snapshot can't be altered; each caller
					// gets the copy made below.
					List scanned = Collections.unmodifiableList(scanVolumes(null, true));
					// If reset ran during the scan, cache is no longer c, so this result goes only
					// to this caller and the cleared cache stays cleared.
					if (c == cache) cache = new VolumeCache(scanned);
					snapshot = scanned;
				}
			}
		}
		return new ArrayList(snapshot);
	}

	private static List scanVolumes(String mountuPath, boolean resolveFuse) {
		// Maps a /mnt-prefixed device to its mount point, filled from the mount table and used to
		// resolve volume paths.
		HashMap<String, String> resolvePathMap = new HashMap<String, String>();

		List volumeInfos = new ArrayList();
		Set<String> pathSet = new HashSet<String>();

		// Shared removable counter; the mount-table pass continues the numbering from it through
		// size.
		int indexRemovable = 0;

		// Gets paths on external storage devices.
		if (resolveFuse) {
			Context context = AppSettings.appContext;
			try {
				// If this context can't be created, the plain application context is used instead.
				Context deviceContext = context.createDeviceProtectedStorageContext();
				if (deviceContext != null) {
					context = deviceContext;
				}
			} catch (RuntimeException e) {

			}
			// Android returns one directory per storage volume, with null entries for volumes that
			// are currently unavailable.
			File[] files = context.getExternalFilesDirs(null);

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					try {
						File file = files[i];
						if (file == null) {
							continue;
						}

						String abspath = file.getAbsolutePath();
						boolean removable = Environment.isExternalStorageRemovable(file);

						String state = Environment.getExternalStorageState(file);
						boolean mounted = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
						boolean readOnly = state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

						if (mounted) {
							// Cuts the volume root off the app directory, e.g.
							// /storage/emulated/0/Android/data/pkg/files gives
							// /storage/emulated/0; a path without /Android/ gives -1, making
							// substring throw, and the catch below skips that entry.
							int index = abspath.indexOf("/Android/");
							if (index != 0) {
								abspath = abspath.substring(0, index);
								// pathSet keeps one entry per root, and later sources skip roots
								// already seen.
								if (!pathSet.contains(abspath)) {
									pathSet.add(abspath);
									int myIndexRemovable = -1;
									if (removable) {
										myIndexRemovable = indexRemovable;
										indexRemovable++;
									}
									volumeInfos.add(new VolumeInfo(abspath, readOnly, removable, myIndexRemovable, false));
								}
							}
						}
					} catch (Exception e) {

					}
				}
			}
		}

		// Below API 30 the legacy primary storage directory and the mount table add further
		// candidates.
		if (Build.VERSION.SDK_INT < 30) {
			String path = Environment.getExternalStorageDirectory().getPath();
			boolean removable = Environment.isExternalStorageRemovable();

			boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
			boolean readOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

			if (mounted) {
				if (!pathSet.contains(path)) {
					pathSet.add(path);

					int myIndexRemovable = -1;
					if (removable) {
						myIndexRemovable = indexRemovable;
						indexRemovable++;
					}
					volumeInfos.add(new VolumeInfo(path, readOnly, removable, myIndexRemovable, false));
				}
			}

			// Scan the mount table for further removable volumes.
			BufferedReader reader = null;
			try {
				// A caller-supplied file replaces /proc/mounts, e.g. to read a saved mount table.
				if (mountuPath == null)
					reader = new BufferedReader(new FileReader("/proc/mounts"));
				else
					reader = new BufferedReader(new FileReader(mountuPath));

				String line;
				int size = indexRemovable;
				while ((line = reader.readLine()) != null) {
					// A line such as "/mnt/media_rw/ABCD /storage/ABCD fuse ..." maps
					// /mnt/media_rw/ABCD to /storage/ABCD.
					String[] fields = line.split("\\s+");
					if (fields.length >= 2 && fields[0].startsWith("/mnt")) {
						resolvePathMap.put(fields[0], fields[1]);
					}
					// Matching lines are read as device, mount point, file system and flags, so
					// each must hold at least four space-separated tokens.
					if (line.contains("vfat") || line.contains("/mnt") || line.startsWith("/dev/fuse")) {
						StringTokenizer tokens = new StringTokenizer(line, " ");
						String unused = tokens.nextToken(); //device
						String mount = tokens.nextToken(); //mount point
						if (pathSet.contains(mount)) {
							continue; // Skip mount point already scanned.
						}
						unused = tokens.nextToken(); //file system
						List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
						// Read-only when the comma-separated mount options contain ro.
						boolean readonly = flags.contains("ro");

						// Vold block devices are taken as removable unless the line names a
						// secure, asec, obb, mapper, tmpfs or sdcard0 mount.
						if (line.contains("/dev/block/vold")) {
							if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs") && !line.contains("/sdcard0")) {
								pathSet.add(mount);
								volumeInfos.add(new VolumeInfo(mount, readonly, true, size, true));
								size++;
							}
						} else if (line.startsWith("/dev/fuse")) {
							// Fuse mounts count as removable only outside emulated storage and
							// only at a /storage path or one of the listed fixed names.
							if (!mount.contains("emulated")
								&& !mount.equals("/storage/sdcard0")
								&& // $NON-NLS-1$
								(mount.startsWith("/storage")
								|| mount.equals("/storage/sdcard1")
								|| // $NON-NLS-1$
								mount.equals("/storage/external_SD")
								|| // $NON-NLS-1$
								mount.equals("/storage/ext_sd")
								|| // $NON-NLS-1$
								mount.equals("/sdcard/ext_sd")
								|| // $NON-NLS-1$
								mount.equals("/storage/extSDCard")
								|| // $NON-NLS-1$
								mount.equals("/storage/sdcard2")
								|| // $NON-NLS-1$
								mount.equals("/sdcard2")
								|| // $NON-NLS-1$
								mount.equals("/sdcard/external_sd")
								|| // $NON-NLS-1$
								mount.equals("/ext_card")
								|| // $NON-NLS-1$
								mount.equals("/mnt/_ExternalSD")
								|| // $NON-NLS-1$
								mount.equals("/mnt/emmc")
								|| // $NON-NLS-1$
								mount.equals("/mnt/extern_sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/external_sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/exsdcard")
								|| // $NON-NLS-1$
								mount.equals("/mnt/ext_card")
								|| // $NON-NLS-1$
								mount.equals("/mnt/ext_sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/extsd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/extSdCard")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/_ExternalSD")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/external_sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/ExtStorages")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/extStorages/SdCard")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard2")
								|| // $NON-NLS-1$
								mount.equals("/storage/sdcard0")
								|| // $NON-NLS-1$
								mount.equals("/storage")
								|| // $NON-NLS-1$
								mount.equals("/sdcard/sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard-ext")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard1")
								|| // $NON-NLS-1$
								mount.equals("/mnt/ext/SdCard")
								|| // $NON-NLS-1$
								mount.equals("/storage/ext/SdCard")
								|| // $NON-NLS-1$
								mount.equals("/HWUserData")
								|| // $NON-NLS-1$
								mount.equals("/Removable/MicroSD")
								|| // $NON-NLS-1$
								mount.equals("/data/sdext2")
								|| // $NON-NLS-1$
								mount.equals("/mnt/external1")
								|| // $NON-NLS-1$
								mount.equals("/mnt/flash")
								|| // $NON-NLS-1$
								mount.equals("/LocalDisk")
								|| // $NON-NLS-1$
								mount.equals("/sdcard/sd")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/tflash")
								|| // $NON-NLS-1$
								mount.equals("/mnt/nand")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/removable_sdcard")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/external_sdcard")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/sdcard1")
								|| // $NON-NLS-1$
								mount.equals("/mnt/ext_sdcard")
								|| // $NON-NLS-1$
								mount.equals("/Removable/SD")
								|| // $NON-NLS-1$
								mount.equals("/mnt/sdcard/SD_CARD")
								|| // $NON-NLS-1$
								mount.equals("/FAT")
								|| // $NON-NLS-1$
								mount.equals("/storage/extSdCard ") || mount.equals("/storage/MicroSD"))) { // $NON-NLS-1$
								pathSet.add(mount);
								volumeInfos.add(new VolumeInfo(mount, readonly, true, size, false));
								size++;
							}
						}
					}
				}

			} catch (FileNotFoundException ex) {
				// On a read error the volumes found so far are still kept and processed.
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {

					}
				}
			}
		}

		// Follow the mount map to the final path of each volume.
		for (Iterator i = volumeInfos.iterator(); i.hasNext();) {
			VolumeInfo p = (VolumeInfo) i.next();
			AppSettings.debugLog("info: " + p.resolved + ", " + p.viaVold + ", " + p.path + ", " + p.removable);
			// Only paths that appear as a device in the map are followed; all others resolve to
			// themselves.
			if (resolvePathMap.containsKey(p.path)) {
				// Find last resolved value
				String last = p.path;
				// Caps the walk at 11 lookups, so a cycle a→b→a ends at b rather than looping
				// forever.
				int maxNest = 11; // Avoid infinite loop
				while (resolvePathMap.containsKey(last) && maxNest-- > 0)
					last = resolvePathMap.get(last);
				p.resolvedPath = last;
				p.resolved = true;
			} else {
				p.resolvedPath = p.path;
			}
		}

		// detect and ignore duplicates, when the original path ending
		// is available
		ArrayList<String> endings = new ArrayList<String>();
		List volumes = new ArrayList();
		List ignoredVolumes = new ArrayList();

		for (Iterator i = volumeInfos.iterator(); i.hasNext();) {
			VolumeInfo p = (VolumeInfo) i.next();
			// A path of "/" splits into an empty array, leaving label null and adding no ending.
			String[] parts = p.resolvedPath.split("/");
			if (parts != null && parts.length > 0) {
				p.label = parts[parts.length - 1];
				endings.add(p.label);
			}
		}

		// A vold entry resolved under /mnt/media_rw is kept only when its last path segment is
		// unique; e.g. /mnt/media_rw/ABCD beside /storage/ABCD shares ending ABCD and is dropped.
		for (Iterator i = volumeInfos.iterator(); i.hasNext();) {
			VolumeInfo p = (VolumeInfo) i.next();
			if (p.viaVold) {
				if (p.resolvedPath.startsWith("/mnt/media_rw")) {
					if (Collections.frequency(endings, p.label) == 1) {
						AppSettings.debugLog("will not ignore, since it's the only one with such ending " + p.path);
						volumes.add(p);
						continue;
					} else {
						AppSettings.debugLog("ignoring path " + p.path);
						ignoredVolumes.add(p);
						continue;
					}
				}
			}
			// Other entries keep only the first volume per resolved path; kept vold entries above
			// skip this check.
			if (!containsPath(volumes, p.resolvedPath)) {
				volumes.add(p);
			}
		}
		return volumes;
	}

	/**
	 * Resolved paths of every volume from the default scan, removable or not, in scan order.
	 */
	public static ArrayList getVolumePathNames() {
		ArrayList volumes = new ArrayList();

		List volumeInfos = getVolumeInfos();

		for (Iterator i = volumeInfos.iterator(); i.hasNext();) {
			VolumeInfo v = (VolumeInfo) i.next();
			volumes.add(v.resolvedPath);
		}

		return volumes;
	}

	public static boolean isDefaultPath(String p) {
		if (p == null)
			return false;

		String defaultPath = getDefaultPath();
		if (defaultPath == null) {
			return false;
		}

		// Compares case-insensitively, so /Storage/Emulated/0 matches /storage/emulated/0.
		return defaultPath.toLowerCase().equals(p.toLowerCase());
	}

	public static void reset() {
		// Swapping in a new holder, rather than clearing the old one, lets a scan already in
		// progress see the change and skip publishing its result.
		cache = new VolumeCache(null);

		cachedPrimary = null;
		cachedVolumes = null;
	}
}
