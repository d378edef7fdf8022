package com.dorrerio.ndutils;

/**
 * Settings, read once from system properties, and the synchronous backend call open on each thread.
 */
public class NDSys {

    /**
     * Read once at class load: later property changes have no effect, and a value that is not a
     * number gives 0.
     */
    private static final int bciTrace = Integer.getInteger("ndBCITrace", 0);
    private static final int bciErrorLog = Integer.getInteger("ndBCIErrorLog", 0);
    private static final boolean statusCodeErrorDetection = Boolean.getBoolean("ndStatusCodeErrorDetection");

    /**
     * One open synchronous call per thread. A new handleApacheHTTPBackendCall replaces an open
     * call without recording it.
     */
    private static final ThreadLocal<BackendCall> openCall = new ThreadLocal<>();

    public static int getBCITrace() {
        return bciTrace;
    }

    public static int getEnableBCIErrorlog() {
        return bciErrorLog;
    }

    public static boolean isEnableStatusCodeErrorDetection() {
        return statusCodeErrorDetection;
    }

    public static void handleApacheHTTPBackendCall(long startTime, long startTimeInNano, String host, int port, String url) {
        openCall.set(new BackendCall(host, port, url, startTime, startTimeInNano));
    }

    /** Marks the start of the open call; begins one with no host when none is begun or the open one was already entered. */
    public static void entryOnBackendCall() {
        BackendCall call = openCall.get();
        // An entered call is never reused, so a second entry without an end starts a new hostless
        // call.
        if (call == null || call.entered) {
            call = new BackendCall(null, 0, null, System.currentTimeMillis(), System.nanoTime());
            openCall.set(call);
        }
        call.entered = true;
    }

    public static void exitOnBackendCall() {
        BackendCall call = openCall.get();
        if (call != null)
            call.endTimeInNano = System.nanoTime();
    }

    public static void handleHTTPBackendCallMonitor(int statusCode) {
        BackendCall call = openCall.get();
        if (call != null)
            call.setStatusCode(statusCode);
    }

    /** Ends the open call: adds it to the thread's flowpath and writes its record. */
    public static void handleHTTPBackendCallMonitor() {
        BackendCall call = openCall.get();
        if (call == null)
            return;
        // Removed before end, so the call is dropped from the thread even if end throws.
        openCall.remove();
        call.end(NDTransactionManager.getContext());
    }

    /** Takes the thread's flowpath off the thread and hands it to the async request. */
    public static ThreadCallOutHandler.ThreadCallOutData updateParentBean(int requestHash) {
        NDTransactionContext context = NDTransactionManager.getContext();
        // The context leaves this thread; from here only the returned bean holds it.
        NDTransactionManager.removeContext();
        return new ThreadCallOutHandler.ThreadCallOutData(context, requestHash);
    }

    public static void dumpCompleteSeqBlobForAsync(ThreadCallOutHandler.ThreadCallOutData bean) {
        NDTransactionContext context = bean.context;
        System.out.println("ND-FP tr=" + Server.TestRunIDValue + " fp=" + context.instance + " request=" + bean.requestHash
                + " status=" + bean.parentStatusCode + " calls=" + context.seqBlob.size() + " " + context.seqBlob);
    }
}
