/*
 * Callbacks for retry and delete requests, each receiving the PendingLipp it concerns.
 */
package com.ixvetro.lipp.activity.holder.home.listener;

import com.ixvetro.lipp.core.model.PendingLipp;

public interface PendingLippListener {
    void onPendingLippRetry(PendingLipp pendingLipp);
    void onPendingLippDelete(PendingLipp pendingLipp);
}
