package com.mivorio.dev674080.app1023586;

/** Holds the callback of a stream-status lookup ({@link ShoutcastInfoTask}). */
public final class ItemResolver {
    private ItemResolver() {
    }

    /** Called on the main thread. A failed lookup calls onError, then onLoaded(ResolvedItem.empty()). */
    public interface LoadCallback {
        void onLoaded(ResolvedItem item);

        /** url is the queried stream URL; code is one of ShoutcastInfoTask's negative codes. */
        void onError(String url, int code);
    }
}
