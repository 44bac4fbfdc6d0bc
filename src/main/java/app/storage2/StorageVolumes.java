/*
 * Finds the storage volumes on an Android device and derives default, external and removable paths
 * from them. scanVolumes builds the list from the app's external files directories. Below Android
 * 11 it also reads the primary external storage and the lines of /proc/mounts, or of a given file
 * in its place. It then resolves /mnt mount chains, labels each volume and drops duplicates.
 * collectStoragePaths and findExternalPath put removable volumes that hold an app external files
 * directory first, and their default results stay in two volatile static caches until reset clears
 * them.
 */
package app.storage2;

import android.os.Build;
import android.os.Environment;

import com.evsario.photo.AppGlobals;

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
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class StorageVolumes {
    /**
     * One detected volume. rawPath is where it was found. path is filled in by scanVolumes after
     * mount chains are followed, and label is the last segment of path. index counts removable
     * volumes in discovery order and is -1 for non-removable ones found through Environment. fuse
     * is true only for vold block-device mounts taken from /proc/mounts.
     */
    public static class VolumeInfo {
        public String path;
        public String label;
        /**
         * Set to true when path came from the /mnt mapping table rather than from rawPath.
         */
        public boolean mapped = false;

        public final String rawPath;
        public final boolean readOnly;
        public final boolean removable;
        public final int index;
        public boolean fuse; 

        VolumeInfo(String path, boolean readOnly,boolean removable,int index,boolean bFuse) {
            this.rawPath = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.index = index;
            this.fuse=bFuse;
        }


    }

    /**
     * Holds the list from the default collectStoragePaths scan; it is null until computed and
     * again after reset.
     */
    private static volatile ArrayList cachedStoragePaths;
    /**
     * Holds the path from the default findExternalPath lookup; it is null until a path has been
     * found and again after reset.
     */
    private static volatile String cachedPrimaryPath;
    
    /**
     * Exact, case-sensitive match on path; entries whose path is still null never match.
     */
    public static boolean containsPath(List volumes, String path) {
        for (int i = 0, len = volumes.size(); i < len; i++) {
            VolumeInfo volInfo = (VolumeInfo) volumes.get(i);
            if (volInfo.path != null) {
                if (volInfo.path.equals(path)) return true;
            }
        }
        return false;
    }

    public static String getDefaultPath()
    {
        return findDefaultPath(null);
    }

    /**
     * Not cached, so every call runs a full scan; a null procMounts means the live /proc/mounts is
     * read.
     */
    public static String findDefaultPath(String procMounts)
    {

        List<VolumeInfo> volumes = getVolumesFor(procMounts);
        String externalPath = null;
        int len = volumes.size();
        for (int i = 0; i < len; i++) {
            VolumeInfo volInfo = volumes.get(i);
            // Takes the first volume in scan order that is not removable or whose path is exactly
            // /storage/emulated/0, or null if none. Example: [/storage/sdcard1 (removable),
            // /storage/emulated/0 (not removable)] gives /storage/emulated/0.
            if(!volInfo.removable || volInfo.path.equals("/storage/emulated/0"))
            {
                externalPath=volInfo.path;
                break;
            }
       }
       return externalPath;
    }

    public static ArrayList getStoragePaths()
    {
        return getStoragePathsFor(null);
    }

    public static ArrayList getStoragePathsFor(String procMounts)
    {
        return collectStoragePaths(procMounts,true);
    }
    public static ArrayList collectStoragePaths(String procMounts, boolean autoMappingAllowed)
    {
        // Only the default scan (no procMounts, auto mapping allowed) is cached until reset(), and
        // only once the list is complete. If the scan finds one volume or none, the list is empty.
        boolean useCache = procMounts == null && autoMappingAllowed;
        // Reads the volatile field once into a local, so the check and the return use the same
        // list even if reset runs in between.
        ArrayList paths = cachedStoragePaths;
        if(!useCache || paths==null) {
            paths = new ArrayList();
            // A custom mounts file or disabled auto mapping always forces a fresh scan, and its
            // result is never stored.
            List<VolumeInfo> storage = scanVolumes(procMounts,autoMappingAllowed);
            int len = storage.size();
            if(len>1) {
                for (int i = 0; i < len; i++) {
                    VolumeInfo volInfo = (VolumeInfo)storage.get(i);
                    AppGlobals.debugLog("storage1=" + volInfo.path);
                }
                // First pass: removable volumes whose path prefixes one of the app's external
                // files directories go first.
                File[] absoluteExternals=AppGlobals.appContext.getExternalFilesDirs(null);

                for (int i = 0; i < len; i++) {
                    VolumeInfo volInfo = (VolumeInfo) storage.get(i);
                    if (volInfo.removable)
                        for (int j = 0; j < absoluteExternals.length; j++) {
                            // getExternalFilesDirs gives null entries for volumes that are not
                            // currently available.
                            if (absoluteExternals[j] != null)
                                if (absoluteExternals[j].getAbsolutePath().startsWith(volInfo.path)) {
                                    if (!paths.contains(volInfo.path))
                                        paths.add(volInfo.path);
                                }
                        }

                }
                // Second pass appends the remaining removable volumes, and contains keeps each
                // path once. Non-removable volumes never enter the list. Example: removable
                // /storage/A and /storage/B with the app directory only on /storage/B gives
                // [/storage/B, /storage/A].
                for (int i = 0; i < len; i++) {
                    VolumeInfo volInfo = (VolumeInfo) storage.get(i);
                    AppGlobals.debugLog("storage2=" + volInfo.path);
                    if (volInfo.removable) {
                        if (!paths.contains(volInfo.path))
                            paths.add(volInfo.path);
                    }
                }

            }
            // An empty list is cached too, so even a volume that appears later is missed until
            // reset.
            if(useCache)
                cachedStoragePaths = paths;
        }
        return paths;
    }
    
    /**
     * Returns the first entry of the cached default list that is a string prefix of path, or null.
     * path must not be null. The list holds only removable volumes, so a path on internal storage
     * gives null.
     */
    public static String findStorageRoot(String path)
    {
        ArrayList vols = getStoragePaths();
        for (int i = 0; i < vols.size(); i++) {
            String storage = (String) vols.get(i);
            if (path.startsWith(storage)) return storage;
        }
        return null;
    }
    
    public static String getExternalPath()
    {
        return findExternalPath(null);
    }

    public static String findExternalPath(String procMounts)
    {
        // Only a found path of the default scan is cached. When none is found, every call scans
        // again.
        String cached = cachedPrimaryPath;
        if(procMounts==null && cached!=null)
          return cached;

        // Uses the same two-pass order as collectStoragePaths but returns the first hit instead of
        // a list. One volume or none gives null.
        List<VolumeInfo> volumes = getVolumesFor(procMounts);
        if(volumes.size() > 1) {
            int len = volumes.size();
            for (int i = 0; i < len; i++) {
                VolumeInfo volInfo = (VolumeInfo) volumes.get(i);
                AppGlobals.debugLog("storage1="+volInfo.path);
            }
            File[] absoluteExternals=AppGlobals.appContext.getExternalFilesDirs(null);

            for (int i=0;i<len;i++) {
                VolumeInfo volInfo = (VolumeInfo) volumes.get(i);
                if(volInfo.removable)
                    for(int j=0;j<absoluteExternals.length;j++) {
                        if(absoluteExternals[j]!=null)
                          if (absoluteExternals[j].getAbsolutePath().startsWith(volInfo.path)) {
                              // A custom mounts file never writes the cache.
                              if(procMounts==null)
                                  cachedPrimaryPath =volInfo.path;
                              return volInfo.path;
                          }
                    }

            }
            for (int i = 0; i < len; i++) {
                VolumeInfo volInfo = (VolumeInfo) volumes.get(i);
                AppGlobals.debugLog("storage2="+volInfo.path);
                if (volInfo.removable)  {
                    if(procMounts==null)
                        cachedPrimaryPath=volInfo.path;
                    return volInfo.path;
                }
            }

        }
        return null;
    }

    public static List getVolumes()
    {
        return getVolumesFor(null);
    }
    public static List getVolumesFor(String procMounts)
    {
        return scanVolumes(procMounts,true);
    }
    /**
     * With autoMappingAllowed false the getExternalFilesDirs pass is skipped, so on Android 11 and
     * above the result is empty. procMounts is read only below Android 11.
     */
    public static List scanVolumes(String procMounts,boolean autoMappingAllowed)
    {
        BufferedReader reader=null;
        HashMap mappingTable=new HashMap();

        List<VolumeInfo> volList = new ArrayList<VolumeInfo>();

        // Holds every root added so far, so each later source skips mount points already found.
        Set<String> storages = new HashSet<String>();
        // Numbers removable volumes in discovery order, and the /proc/mounts pass continues from
        // it.
        int removableIndex = 0;
        if(autoMappingAllowed) {
            // roots of the app-specific external directories on each mounted volume
            File[] absoluteExternals=AppGlobals.appContext.getExternalFilesDirs(null);
            // Any exception while handling one directory, including a bad path or storage state,
            // is swallowed and only that directory is skipped.
            if (absoluteExternals != null)
            for(File absoluteExternal:absoluteExternals) {
                if(absoluteExternal!=null)
                    try {
                        String absoluteExt=absoluteExternal.getAbsolutePath();
                        boolean isRemovable=Environment.isExternalStorageRemovable(absoluteExternal);
                        String sRoState=Environment.getExternalStorageState(absoluteExternal);
                        // Volumes that are not mounted, or mounted only read-only, are told apart
                        // here, and unmounted ones are not added.
                        boolean isMounted = sRoState.equals(Environment.MEDIA_MOUNTED) || sRoState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
                        boolean isReadOnly = sRoState.equals(
                                Environment.MEDIA_MOUNTED_READ_ONLY);
                        if (isMounted) {
                            // The root is the part before /Android/; for example
                            // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0.
                            // A path that starts with /Android/ gives 0 and is skipped. A path
                            // without /Android/ gives -1, substring throws, and the catch drops
                            // that entry.
                            int rootLen = absoluteExt.indexOf("/Android/");
                            if(rootLen != 0) {
                                String externalPrimaryRootPath = absoluteExt.substring(0, rootLen);

                                if (!storages.contains(externalPrimaryRootPath)) {
                                    storages.add(externalPrimaryRootPath);
                                    volList.add(new VolumeInfo(externalPrimaryRootPath, isReadOnly, isRemovable, isRemovable?(removableIndex++):-1,false));
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        //silence all
                    }
            }
        }
        // Legacy discovery below Android 11 (API level R): the primary external storage first,
        // then /proc/mounts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {//below 11
            String extRoot = Environment.getExternalStorageDirectory().getPath();
            boolean isRemovable = Environment.isExternalStorageRemovable();
            String extState = Environment.getExternalStorageState();
            boolean isMounted = extState.equals(Environment.MEDIA_MOUNTED) || extState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            boolean isReadOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            if (isMounted) {
                if (!storages.contains(extRoot)) {
                    storages.add(extRoot);
                    volList.add(new VolumeInfo(extRoot, isReadOnly, isRemovable, isRemovable ? (removableIndex++) : -1, false));
                }
            }
            try {
                // A non-null procMounts names a file that is read in place of /proc/mounts.
                if (procMounts == null) reader = new BufferedReader(new FileReader("/proc/mounts"));
                else reader = new BufferedReader(new FileReader(procMounts));
                String line;
                // Continues the removable numbering after the volumes found through Environment.
                int index = removableIndex;

                while ((line = reader.readLine()) != null) {
                    // /proc/mounts lines hold whitespace-separated fields: source, mount point,
                    // file system type, options and more.
                    String[] split = line.split("\\s+");
                    // remember sources under /mnt and where they are mounted
                    if (split.length >= 2 && split[0].startsWith("/mnt"))
                    {
                        // Maps a /mnt source to its mount point so chains can be followed later; a
                        // later line with the same source replaces the earlier one.
                        mappingTable.put(split[0], split[1]);
                    }
                    // Only lines that mention vfat or /mnt, or that start with /dev/fuse, are
                    // looked at further, and their fields are read in order as device, mount
                    // point, type and options.
                    if (line.contains("vfat") || line.contains("/mnt") || line.startsWith("/dev/fuse")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        tokens.nextToken(); //device
                        String mount_point = tokens.nextToken(); //mount point
                        // A mount point found earlier is skipped before its options are read.
                        if (storages.contains(mount_point))
                            continue;
                        tokens.nextToken(); //file system
                        List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                        // An ro entry among the comma-separated options marks the volume
                        // read-only.
                        boolean readonly = flags.contains("ro");
                        // vold block devices, except secure, asec, obb, mapper and tmpfs mounts
                        if (line.contains("/dev/block/vold")) {
                            if (!line.contains("/mnt/secure")
                                    && !line.contains("/mnt/asec")
                                    && !line.contains("/mnt/obb")
                                    && !line.contains("/dev/mapper")
                                    && !line.contains("tmpfs")
                                    && !line.contains("/sdcard0")) {
                                storages.add(mount_point);
                                // Vold mounts are added as removable and fuse, with the next
                                // index.
                                volList.add(new VolumeInfo(mount_point, readonly, true, index++,true));
                            }
                            // No vold line, kept or not, is tested against the fuse rules below.
                            continue;
                        }
                        // fuse mounts at known external card locations
                        if (line.startsWith("/dev/fuse") && !mount_point.contains("emulated") ) {
                            if (!mount_point.equals("/storage/sdcard0")) {
                                // The first test accepts any mount point under /storage, and
                                // /storage/sdcard0 and paths containing emulated were excluded
                                // above. The exact names that follow add mount points outside
                                // /storage, such as /mnt/extSdCard.
                                if (mount_point.startsWith("/storage")
                                        || mount_point.equals("/storage/sdcard1")
                                        || mount_point.equals("/storage/external_SD")
                                        || mount_point.equals("/storage/ext_sd")
                                        || mount_point.equals("/sdcard/ext_sd")
                                        || mount_point.equals("/storage/extSDCard")
                                        || mount_point.equals("/storage/sdcard2")
                                        || mount_point.equals("/sdcard2")
                                        || mount_point.equals("/sdcard/external_sd")
                                        || mount_point.equals("/ext_card")
                                        || mount_point.equals("/mnt/_ExternalSD")
                                        || mount_point.equals("/mnt/emmc")
                                        || mount_point.equals("/mnt/extern_sd")
                                        || mount_point.equals("/mnt/external_sd")
                                        || mount_point.equals("/mnt/exsdcard")
                                        || mount_point.equals("/mnt/ext_card")
                                        || mount_point.equals("/mnt/ext_sd")
                                        || mount_point.equals("/mnt/extsd")
                                        || mount_point.equals("/mnt/extSdCard")
                                        || mount_point.equals("/mnt/sdcard/_ExternalSD")
                                        || mount_point.equals("/mnt/sdcard/external_sd")
                                        || mount_point.equals("/mnt/sdcard/ExtStorages")
                                        || mount_point.equals("/mnt/sdcard/extStorages/SdCard")
                                        || mount_point.equals("/mnt/sdcard2")
                                        || mount_point.equals("/storage/sdcard0")
                                        || mount_point.equals("/storage")
                                        || mount_point.equals("/sdcard/sd")
                                        || mount_point.equals("/mnt/sdcard-ext")
                                        || mount_point.equals("/mnt/sdcard/sd")
                                        || mount_point.equals("/mnt/sd")
                                        || mount_point.equals("/mnt/sdcard")
                                        || mount_point.equals("/mnt/sdcard1")
                                        || mount_point.equals("/mnt/ext/SdCard")
                                        || mount_point.equals("/storage/ext/SdCard")
                                        || mount_point.equals("/HWUserData")
                                        || mount_point.equals("/Removable/MicroSD")
                                        || mount_point.equals("/data/sdext2")
                                        || mount_point.equals("/mnt/external1")
                                        || mount_point.equals("/mnt/flash")
                                        || mount_point.equals("/LocalDisk")
                                        || mount_point.equals("/sdcard/sd")
                                        || mount_point.equals("/mnt/sdcard/tflash")
                                        || mount_point.equals("/mnt/nand")
                                        || mount_point.equals("/mnt/sdcard/removable_sdcard")
                                        || mount_point.equals("/mnt/sdcard/external_sdcard")
                                        || mount_point.equals("/mnt/sdcard/sdcard1")
                                        || mount_point.equals("/mnt/ext_sdcard")
                                        || mount_point.equals("/Removable/SD")
                                        || mount_point.equals("/mnt/sdcard/SD_CARD")
                                        || mount_point.equals("/FAT")
                                        || mount_point.equals("/storage/extSdCard ")
                                        || mount_point.equals("/storage/MicroSD"))
                                {
                                    storages.add(mount_point);
                                    // Added with fuse false, so the /mnt/media_rw filter below
                                    // does not apply to these.
                                    volList.add(new VolumeInfo(mount_point, readonly, true, index++,false));
                                }
                            }
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing or unreadable mounts file leaves only the volumes found so far, and
                // the scan goes on.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException ex) {
                    }
            }
        }

        for (VolumeInfo volInfo : volList) {

            AppGlobals.debugLog("info: "+volInfo.mapped+", "+volInfo.fuse+", "+volInfo.rawPath+", "+volInfo.removable);
            // If rawPath is a /mnt source in the mapping table, path becomes the end of the
            // source-to-mount-point chain; otherwise path equals rawPath.
            if (mappingTable.containsKey(volInfo.rawPath)) {
                // follow the source-to-mount-point chain, with a bounded number of steps
                String context = volInfo.rawPath;
                int count = 0;
                while (mappingTable.containsKey(context)) {
                    context = (String) mappingTable.get(context);
                    // The test comes after the lookup, so at most eleven lookups happen. Example:
                    // A→B and B→C gives C, while a cycle A→B→A stops after eleven steps.
                    if (count >= 10) break;
                    count++;
                }

                volInfo.path = context;
                volInfo.mapped = true;

            } else {
                volInfo.path=volInfo.rawPath;
            }
        }

        // drop fuse volumes under /mnt/media_rw unless their last path part is unique, and duplicate paths
        ArrayList allSuffixes = new ArrayList();
        List newVolList = new ArrayList();
        List removedMountpoints = new ArrayList();
        for (VolumeInfo volInfo : volList) {
            // For example /mnt/media_rw/card gives the label card. A path of / splits into an
            // empty array and gets no label.
            String[] pathParts = volInfo.path.split("/");
            if (pathParts != null) {
                if (pathParts.length > 0) {
                    volInfo.label = pathParts[pathParts.length - 1];
                    allSuffixes.add(volInfo.label);
                }
            }
        }
        for (VolumeInfo volInfo : volList) {
            if (volInfo.fuse) {
                if (volInfo.path.startsWith("/mnt/media_rw")) {
                    // Kept only when no other volume has the same label. Example:
                    // /mnt/media_rw/card next to /storage/card gives a frequency of 2, so the
                    // /mnt/media_rw entry is dropped. A kept entry skips the duplicate-path check.
                    if (Collections.frequency(allSuffixes, volInfo.label) == 1) {
                        AppGlobals.debugLog( "will not ignore, since it's the only one with such ending " + volInfo.rawPath);
                        newVolList.add(volInfo);
                    } else {
                        AppGlobals.debugLog( "ignoring path " + volInfo.rawPath);
                        removedMountpoints.add(volInfo);
                    }
                } else {
                    // The first volume with a given path wins, and later ones with the same path
                    // are dropped.
                    if (!containsPath(newVolList, volInfo.path)) {
                        newVolList.add(volInfo);
                    }
                }
            } else {
                if (!containsPath(newVolList, volInfo.path)) {
                    newVolList.add(volInfo);
                }
            }
        }
        volList = newVolList;

        return volList;
    }

    /**
     * Returns the paths of a fresh, uncached default scan in scan order, non-removable volumes
     * included.
     */
    public static ArrayList getVolumePaths()
    {
        ArrayList paths = new ArrayList();
        List<VolumeInfo> volumes = getVolumes();
        for (int i = 0, len = volumes.size(); i < len; i++) {
            paths.add(volumes.get(i).path);
        }
        return paths;
    }

    /**
     * Compares with getDefaultPath after lowering both strings to lower case in the default
     * locale, so a full scan runs on every call.
     */
    public static boolean isDefaultPath(String path)
    {
        if(path==null)
            return false;
        String defPath=getDefaultPath();
        if(defPath==null)
            return false;
        return defPath.toLowerCase().equals(path.toLowerCase());
    }

    /**
     * Clears both caches, so the next getStoragePaths or getExternalPath call scans again.
     */
    public static void reset() {
        cachedPrimaryPath = null;
        cachedStoragePaths = null;
    }

}
