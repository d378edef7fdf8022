package com.dorrerio.ndutils;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.CompletionStage;

/** Asynchronous backend calls: noted on the calling thread, ended on whatever thread completes them. */
public class NDSysEx {

    /**
     * Holds the call noted by handleHTTPAsyncBackendCall until beginAsyncTierCallWithCTX takes it,
     * so both must run on the same thread.
     */
    private static final ThreadLocal<BackendCall> notedCall = new ThreadLocal<>();

    public static class AsyncDataBean {
        final NDTransactionContext context;
        final BackendCall call;

        AsyncDataBean(NDTransactionContext context, BackendCall call) {
            this.context = context;
            this.call = call;
        }

        @Override
        public String toString() {
            return "AsyncDataBean{fp=" + context.instance + " url=" + call.url + " start=" + call.startTime + "}";
        }
    }

    /** Notes the outgoing call and returns the correlation value that goes out as header {@link NDHelper#headerName}. */
    public static String handleHTTPAsyncBackendCall(long startTime, long startTimeInNano, String host, int port, String url, String method) {
        notedCall.set(new BackendCall(host, port, url, startTime, startTimeInNano));
        // With test run 0 and flowpath 7 this is "tr=0;fp=7"; getContext() starts a flowpath when
        // the thread has none.
        return "tr=" + Server.TestRunIDValue + ";fp=" + NDTransactionManager.getContext().instance;
    }

    public static AsyncDataBean beginAsyncTierCallWithCTX(NDTransactionContext context, String fqm) {
        BackendCall call = notedCall.get();
        // Removed at once so a later begin without its own note never reuses this call.
        notedCall.remove();
        // No call was noted on this thread: it gets no host or url and is timed from now.
        if (call == null)
            call = new BackendCall(null, 0, null, System.currentTimeMillis(), System.nanoTime());
        return new AsyncDataBean(context, call);
    }

    public static void endAsyncTierCallWithCTX(AsyncDataBean bean, String fqm, int statusCode) {
        bean.call.setStatusCode(statusCode);
        bean.call.end(bean.context);
    }

    public static void handleHttpPlayAsyncCallout(String url, Object request) {
        URI uri = URI.create(url);
        handleHTTPAsyncBackendCall(System.currentTimeMillis(), System.nanoTime(), uri.getHost(), uri.getPort(), url, null);
    }

    /** Begins the noted call and ends it when the stage completes: with the response's statusCode(), or 0 when it fails. */
    public static void processPlayWSHttpCallout(CompletionStage<?> completionStage, String fqm) {
        AsyncDataBean bean = beginAsyncTierCallWithCTX(NDTransactionManager.getContext(), fqm);
        // The bean is captured, so the call ends on the flowpath it began on even when another
        // thread completes the stage.
        completionStage.whenComplete((response, failure) -> endAsyncTierCallWithCTX(bean, fqm, failure == null ? statusCode(response) : 0));
    }

    // the response's class is internal to its module: statusCode() is looked up on its public interfaces
    private static int statusCode(Object response) {
        // getInterfaces() lists only the interfaces the class itself declares; the first with a
        // working statusCode() wins.
        for (Class<?> type : response.getClass().getInterfaces()) {
            try {
                Method statusCode = type.getMethod("statusCode");
                // A failed lookup, invocation or cast falls through to the next interface.
                return (Integer) statusCode.invoke(response);
            } catch (Exception e) {
                if (NDSys.getEnableBCIErrorlog() > 2)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "statusCode", "No statusCode() on " + type.getName(), e);
            }
        }
        return 0;
    }
}
