/*
 * Decorates a caller's FutureCallback so that the asynchronous tier call begun when the request
 * was sent is ended when the client reports its outcome. Each of the three outcome methods
 * forwards to the delegate first, then ends the tier call in a finally block, using the data bean
 * and method name given at construction. Exceptions thrown by the delegate are logged rather than
 * propagated, and a null delegate is tolerated. The static wrap and unwrap helpers add or remove
 * one layer of wrapping.
 */
package com.dorrerio.javaagent.plugin.asynchttpclient.V5_2;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDSysEx.AsyncDataBean;
import com.dorrerio.ndutils.Server;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;

public class NDWrapperFutureCallback
        implements FutureCallback<SimpleHttpResponse>, AutoCloseable {
            /**
             * May be null, since the advice wraps whatever callback execute was given; each
             * outcome method checks it before forwarding.
             */
            private final FutureCallback<SimpleHttpResponse> delegate;
    private final AsyncDataBean asyncDataBean;
    private final String fqm;

    public NDWrapperFutureCallback(FutureCallback<SimpleHttpResponse> delegate, AsyncDataBean asyncDataBean, String fqm) {
        this.delegate = delegate;
        this.asyncDataBean = asyncDataBean;
        this.fqm = fqm;
        if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | constructor | inside constructor class name " + (delegate == null ? null : delegate.getClass().getName()) + " with asyncDataBean = " + asyncDataBean + " and fqm = " + fqm);
    }

    /**
     * Wraps a callback; returns it unchanged if already wrapped or null.
     */
    public static FutureCallback<SimpleHttpResponse> wrap(
            FutureCallback<SimpleHttpResponse> delegate, AsyncDataBean asyncDataBean,String fqm) {
        // Returning an existing wrapper unchanged keeps a single layer, so one outcome ends only
        // one tier call; null stays null instead of becoming a wrapper with no delegate.
        if (delegate instanceof NDWrapperFutureCallback || delegate == null) {
            return delegate;
        }
        return new NDWrapperFutureCallback(delegate, asyncDataBean,fqm);
    }

    /**
     * Returns the original callback if wrapped, otherwise the callback itself.
     */
    public static FutureCallback<SimpleHttpResponse> unwrap(FutureCallback<SimpleHttpResponse> callback) {
        // Removes exactly one layer; any other callback, including null, is returned as given.
        return (callback instanceof NDWrapperFutureCallback) ? ((NDWrapperFutureCallback) callback).unwrap() : callback;
    }

    @Override
    public void completed(SimpleHttpResponse response) {
        if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | completed | start completed with response status: " + response.getCode());
        // Starts at 0 and is replaced only by the response's code; the tier call is ended with
        // this value, while failed and cancelled always report 0.
        int statusCode = 0;
        try {
            statusCode = response.getCode();
            if (delegate != null)
                delegate.completed(response);
        }  catch (Exception e) {
            // Delegate errors are never rethrown, so a faulty caller callback cannot stop the tier
            // call from ending; they are logged only when BCI error logging is enabled.
            if(NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDWrapperFutureCallback", "completed", "Error in completed delegate", e);
        } finally {
           // Placed in finally so the tier call ends even when the delegate throws.
           NDSysEx.endAsyncTierCallWithCTX(asyncDataBean, fqm , statusCode);
           if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | completed | end completed");
        }
    }

    @Override
    public void failed(Exception ex) {
        if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | failed | start failed with exception: " + ex.getMessage());
        try {
            if (delegate != null)
                delegate.failed(ex);
        } catch (Exception e) {
            if(NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDWrapperFutureCallback", "failed", "Error in failed delegate", e);
        } finally {
           // A failure carries no HTTP status, so 0 is recorded for it.
           NDSysEx.endAsyncTierCallWithCTX(asyncDataBean, fqm , 0);
           if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | failed | end failed");
        }
    }

    @Override
    public void cancelled() {
        if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | cancelled | start cancelled");
        try {
            if (delegate != null)
                delegate.cancelled();
        } catch (Exception e) {
            if(NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDWrapperFutureCallback", "cancelled", "Error in cancelled delegate", e);
        } finally {
           // Cancellation also ends the tier call with status 0, so every outcome path closes the
           // call exactly once.
           NDSysEx.endAsyncTierCallWithCTX(asyncDataBean, fqm , 0);
           if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "","NDWrapperFutureCallback | cancelled | end cancelled");
        }
    }

    @Override
    public void close() throws Exception {

        // Only a delegate that itself implements AutoCloseable is closed; closing does not end the
        // tier call.
        if (delegate instanceof AutoCloseable) {
            ((AutoCloseable) delegate).close();
        }
    }

    /**
     * Returns the wrapped delegate callback.
     */
    public FutureCallback<SimpleHttpResponse> unwrap() {
        // Returns the field as stored, which may be null.
        return delegate;
    }

}
