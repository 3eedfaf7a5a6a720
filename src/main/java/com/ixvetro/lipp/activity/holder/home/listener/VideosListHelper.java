/*
 * Single-method interface that hands its caller an ArrayList of CloudLippVideo objects.
 */
package com.ixvetro.lipp.activity.holder.home.listener;

import com.ixvetro.lipp.core.model.CloudLippVideo;

import java.util.ArrayList;

public interface VideosListHelper {
    ArrayList<CloudLippVideo> getVideosList();
}
