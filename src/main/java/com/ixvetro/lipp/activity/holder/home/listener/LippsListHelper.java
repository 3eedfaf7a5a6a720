/*
 * Single-method interface that hands its caller an ArrayList of CloudLipp objects.
 */
package com.ixvetro.lipp.activity.holder.home.listener;

import com.ixvetro.lipp.core.model.CloudLipp;

import java.util.ArrayList;

public interface LippsListHelper {
    ArrayList<CloudLipp> getLippsList();
}
