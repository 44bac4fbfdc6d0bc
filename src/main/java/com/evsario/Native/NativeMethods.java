/*
 * Binds Java callers to the native library, which is loaded once when the class initializes. The
 * native scan entry points take a NativeFolderScannerParams built from plain flags. addFolderData
 * and onFolderScanningFinished hand each scanned folder, and the end of a scan, to the
 * FolderScannedProcessor given at construction. The loopFolders wrapper resets the shared
 * AppGlobals.scannedFolders before scanning and turns a native error code into a message for the
 * user.
 */
package com.evsario.Native;

import android.content.Context;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;

public class NativeMethods {
	private static final String TAG = "BI_NativeMethods";
	static {
		// Loading by library name is tried first, then two fixed absolute paths in turn; if the
		// last load also fails, its UnsatisfiedLinkError propagates and the class cannot be
		// initialized.
		try {
			System.loadLibrary("functions-jni");
		} catch (UnsatisfiedLinkError e1) {
			try {
				System.load("/data/app-lib/com.evsario.photo/libfunctions-jni.so");
			} catch (UnsatisfiedLinkError e) {
				System.load("/data/data/com.evsario.photo/lib/libfunctions-jni.so");
			}
		}
	}

	/**
	 * May be null, in which case both callbacks below are dropped silently.
	 */
	private FolderScannedProcessor mFolderScannerProcessor = null;
	private static NativeMethods mInstance = null;

	public NativeMethods(FolderScannedProcessor folderScannerProcessor) {
		mFolderScannerProcessor = folderScannerProcessor;		
	}

	public native int getExifOrientationNative(String filePath);
	public int getExifOrientation(String filePath)
	{
		return getExifOrientationNative(filePath);
	}

	public native NativeFolderHolder scanFolder(String folderPath, NativeFolderScannerParams params);
	/**
	 * Status-returning overload that the boolean wrapper below delegates to; the three arrays are
	 * passed through to native code as given.
	 */
	public native int loopFolders(String rootPath, NativeFolderScannerParams params, String[] subPaths, String[] newSubPaths, String[] filePaths);
	public native String[] getFolders(String rootPath);
	public native void performNativeBugsnagSetup();
	public void testSendObject(int x) {
	}
	
	/**
	 * Walks subPaths (skipping the paths in newSubPaths; files directly in the paths of filePaths
	 * were scanned before and are not reported again) and reports each folder to addFolderData.
	 */
	public void loopFolders(String rootPath, boolean scanNomediaFolders, boolean skipHiddenFolders, boolean nativeScanFlag, boolean includeSubfolders, int maxDepth, String[] subPaths, String[] newSubPaths, String[] filePaths, Context context) {
		// Emptied before the native call, so the shared set holds nothing from an earlier scan
		// while this one runs.
		AppGlobals.scannedFolders.clear();
		// Any result other than the error code is not reported to the user.
		int res = loopFolders(rootPath, new NativeFolderScannerParams(scanNomediaFolders, skipHiddenFolders, nativeScanFlag, includeSubfolders, maxDepth), subPaths, newSubPaths, filePaths);
		// 2 is the native error result
		if (res == 2)
			AppUtils.showMessage("Error in native code while scanning folders. Please report this to our support.",context);
	}
	public void onLoopFoldersFinished() {
	}
	
	public void onFolderScanningFinished()
	{
		if (mFolderScannerProcessor!=null)
			mFolderScannerProcessor.onFolderScanningFinished();
	}
	/**
	 * Forwards one folder result to the processor; without a processor the result is discarded.
	 */
	public void addFolderData(NativeFolderHolder folderHolder)
	{
		if (mFolderScannerProcessor!=null)
			mFolderScannerProcessor.onFolderScanned(folderHolder);
	}

	public void addFolder(String folderPath) {
		
	}
	
}
