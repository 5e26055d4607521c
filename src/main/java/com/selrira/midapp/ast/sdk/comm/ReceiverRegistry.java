/*
 * Keeps a process-wide record of the BroadcastReceivers registered on the context from
 * AppContext.INSTANCE, so repeated register or unregister calls for the same receiver reach
 * Android only once. The enum's single INSTANCE owns the set, and every method is synchronized on
 * it, so updates to the set and the context calls stay in step across threads.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import unnamed.CommonUtils;
import unnamed.Logger;

public enum ReceiverRegistry {
    INSTANCE;

    private final String tag = CommonUtils.classSimpleName(this.getClass());

    /**
     * Holds a receiver only after registerReceiver has returned normally, and membership depends
     * on the receiver's equals and hashCode.
     */
    private Set<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        boolean isRegistered = receivers.contains(receiver);
        Logger.LOG.beginThreadBlock(tag).appendCode(559).appendBoolean(isRegistered).newLine();
        return isRegistered;
    }

    public synchronized final void unregisterAll() {
        if (receivers.size() == 0) {
            return;
        }
        try {
            for (BroadcastReceiver receiver : receivers) {
                AppContext.INSTANCE.getContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Logger.LOG.beginThreadBlock(tag).appendCode(561).appendText(e.getMessage()).newLine();
        } finally {
            // Emptied even if an unregister call threw partway through the loop, so afterwards
            // isRegistered reports false for every receiver.
            receivers.clear();
        }
    }

    public synchronized final void unregister(BroadcastReceiver receiver) {
        if (isRegistered(receiver)) {
            try {
                AppContext.INSTANCE.getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.LOG.beginThreadBlock(tag).appendCode(560).appendText(e.getMessage()).newLine();
            } finally {
                // Removed even when unregisterReceiver throws, so a failed call does not leave the
                // receiver recorded as registered.
                receivers.remove(receiver);
            }
        }
    }

    public synchronized final void register(BroadcastReceiver receiver, IntentFilter filter) {
        // A receiver that is already in the set is not registered again, even with a different
        // filter.
        if (!isRegistered(receiver)) {
            boolean registered = false;
            try {
                AppContext.INSTANCE.getContext().registerReceiver(receiver, filter);
                registered = true;
            } catch (Exception e) {
                String message = String.format("registeredReceiver() failed (%s)", e.getMessage());
                Logger.LOG.beginThreadBlock(tag).appendString(message).newLine();
            } finally {
                if (registered) {
                    receivers.add(receiver);
                }
            }
        }
    }
}
