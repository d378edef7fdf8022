package com.dorrerio.ndutils;

public class NDTransactionManager {

    private static final ThreadLocal<NDTransactionContext> context = ThreadLocal.withInitial(NDTransactionContext::new);

    /** The current thread's flowpath, started when the thread has none. */
    public static NDTransactionContext getContext() {
        return context.get();
    }

    /**
     * The thread's next getContext() starts a new flowpath with a new instance id.
     */
    static void removeContext() {
        context.remove();
    }
}
