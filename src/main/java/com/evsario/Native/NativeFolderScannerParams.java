package com.evsario.Native;

/**
 * Options of one native folder walk, read by the native code.
 */
public class NativeFolderScannerParams {
	/** Walk folders that hold a .nomedia file too. */
	public boolean scanNomediaFolders;
	/** Skip folders whose name starts with '.' or is "cache". */
	public boolean skipHiddenFolders;
	/** AppGlobals.nativeScanFlag, handed on as is; the stand-in walker does not read it. */
	public boolean nativeScanFlag;
	/** Walk the subfolders of each given path. */
	public boolean includeSubfolders;
	/** Deepest subfolder level walked below each given path; -1 means no limit. */
	public int maxDepth;

	public NativeFolderScannerParams(boolean scanNomediaFolders, boolean skipHiddenFolders, boolean nativeScanFlag, boolean includeSubfolders, int maxDepth) {
		this.scanNomediaFolders = scanNomediaFolders;
		this.skipHiddenFolders = skipHiddenFolders;
		this.nativeScanFlag = nativeScanFlag;
		this.includeSubfolders = includeSubfolders;
		this.maxDepth = maxDepth;
	}
}
