package com.aldelin.lib.util;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the library's files on external storage; each path ends in a separator.
 */
public class TQPathUtils {

    public static final String ExternalFilesDirROOT =
            Environment.getExternalStorageDirectory().getPath() + File.separator + "aldelin" + File.separator;

    public static final String CACHE_PATH_LOG = ExternalFilesDirROOT + "log" + File.separator;
}
