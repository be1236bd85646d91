/*
 * Resolves the external storage root once, at construction, and creates subdirectories under it on
 * request.
 */
package com.quaroren.zima.util;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
	private String rootPath;

	public StoragePaths() {
		initRootPath();
	}

	/**
	 * The sub-directory is appended to the root without a separator, so it should begin with "/".
	 * The result of mkdir is ignored, and the File is returned whether or not the directory
	 * exists.
	 */
	public File ensureDir(String subDir) {
		File dir = new File(this.rootPath + subDir);
		dir.mkdir();
		return dir;
	}

	public void initRootPath() {
		this.rootPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
	}
	
    public String getRootPath() {
        return rootPath;
    }
}
