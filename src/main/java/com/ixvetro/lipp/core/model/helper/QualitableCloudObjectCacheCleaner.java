/*
 * Background thread that loads every cached video and lipp and deletes each one whose time-to-live
 * has expired. The two passes are independent: any exception in the video pass ends it silently
 * and the lipp pass still runs. It must be started with start() to run off the calling thread.
 */
package com.ixvetro.lipp.core.model.helper;

import android.content.Context;

import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;

import java.util.List;

public class QualitableCloudObjectCacheCleaner extends Thread {

    private Context context;

    public QualitableCloudObjectCacheCleaner(Context context) {
        // The application context is kept so that a running thread does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        super.run();

        try {
            // The whole table is read into a list first, so deleting rows does not change what is
            // being looped over.
            List<CloudLippVideo> cachedLippVideos = CloudLippVideo.getDAO().queryForAll();

            for (CloudLippVideo cachedLippVideo : cachedLippVideos) {
                if (cachedLippVideo.isTTLExpired()) {
                    cachedLippVideo.delete(context);
                }
            }
        } catch (Exception exception) {
        }

        try {
            List<CloudLipp> cachedLipps = CloudLipp.getDAO().queryForAll();

            for (CloudLipp cachedLipp : cachedLipps) {
                if (cachedLipp.isTTLExpired()) {
                    cachedLipp.delete(context);
                }
            }
        } catch (Exception exception) {
        }
    }
}
