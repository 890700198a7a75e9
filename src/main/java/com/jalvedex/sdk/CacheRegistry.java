package com.jalvedex.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the consumers of a resource; a consumer is held weakly, so a screen that is gone no longer
 * counts.
 */
public class CacheRegistry {
    public static final CacheRegistry defaultCache = new CacheRegistry();

    private final ArrayList<WeakReference<ResourceConsumer>> consumers = new ArrayList<WeakReference<ResourceConsumer>>(4);

    public void registerResourceConsumer(ResourceConsumer consumer) {
        synchronized (consumers) {
            StringUtils.add(consumers, consumer);
        }
    }

    public void unregisterResourceConsumer(ResourceConsumer consumer) {
        synchronized (consumers) {
            StringUtils.remove(consumers, consumer);
        }
    }

    /**
     * Also prunes references whose consumer was collected, so only live consumers count.
     */
    public boolean hasConsumers() {
        synchronized (consumers) {
            // Walks backwards so that removing at i does not skip the next entry.
            for (int i = consumers.size() - 1; i >= 0; i--) {
                if (consumers.get(i).get() == null) {
                    consumers.remove(i);
                }
            }
            return !consumers.isEmpty();
        }
    }
}
