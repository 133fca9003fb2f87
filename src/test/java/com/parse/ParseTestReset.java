package com.parse;

import java.lang.reflect.Field;

/** Test helper: Parse.destroy() is package-private; each test's Application initialises Parse anew. */
public final class ParseTestReset {
    private ParseTestReset() {
    }

    public static void destroy() throws Exception {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        if (queue != null) {
            queue.pause(); // its thread would outlive the test: destroy() leaves it running
        }
        if (queue instanceof ParseCommandCache) {
            Field notifier = ParseCommandCache.class.getDeclaredField("notifier");
            notifier.setAccessible(true);
            if (notifier.get(queue) == null) {
                // Made before the test granted the network-state permission: it registered nothing.
                Parse.eventuallyQueue = null;
            }
        }
        Parse.destroy();
    }
}
