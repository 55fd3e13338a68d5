/*
 * Sets up the FileDownloader library when the process starts, before any activity can begin a
 * download.
 */
package com.galtevel.sgbl;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class GameApplicaton extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
    }

}
