/*
 * Resolves folders under the external storage root, which is captured at construction, and creates
 * them on request.
 */
package com.quaroren.zima.util;

import android.os.Environment;

import java.io.File;

public class PathProvider {
    private String rootPath;

    public PathProvider() {
        initRootPath();
    }

    public void initRootPath() {
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public File getOrCreateDir(String folderName) {
        // The path is plain concatenation, so folderName needs a leading separator, e.g. "/logs";
        // mkdir creates only the last level, and its result is ignored.
        String newDirPath = rootPath + folderName;
        File newDir = new File(newDirPath);
        newDir.mkdir();
        return newDir;
    }

    public String getRootPath() {
        return rootPath;
    }

    /** Makes sure the app's data folder (full path) exists. */
    public File setDataDir(String dataDir) {
        // Unlike getOrCreateDir, the path is not prefixed with rootPath, and missing parent
        // folders are created too.
        File dir = new File(dataDir);
        dir.mkdirs();
        return dir;
    }
}
