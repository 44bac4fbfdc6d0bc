package com.evsario.Native;

/**
 * Receives the results of the native folder walk: one call per scanned folder, then one when the
 * walk is done.
 */
public interface FolderScannedProcessor {
	void onFolderScanned(NativeFolderHolder folderHolder);

	void onFolderScanningFinished();
}
