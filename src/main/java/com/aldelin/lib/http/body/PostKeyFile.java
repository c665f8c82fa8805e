/*
 * Pairs a file with the form key it is posted under; serializable with a fixed serialVersionUID.
 */
package com.aldelin.lib.http.body;

import java.io.File;
import java.io.Serializable;

public class PostKeyFile implements Serializable {
    private static final long serialVersionUID = 2l;
    public String postKey;
    public File file;

    public PostKeyFile(String postKey, File file) {
        this.postKey = postKey;
        this.file = file;
    }
}
