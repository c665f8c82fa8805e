package com.aldelin.lib.http.listener;

public interface FileUploadListener {

    void onFileUploaded(boolean success, String message);

    /**
     * The folder where compressed photos are written, or null to send photos as they are.
     */
    String getPhotoCachePath();

    void onPhotoPreCompress();
}
