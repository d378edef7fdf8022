/*
 * Receives the completion of a servlet async request and passes its response status, then the bean
 * it was built with, to NDSys so the request's sequence data can be dumped. The bean comes in
 * through the constructor; the no-argument constructor leaves it null, and then completion is only
 * traced. Of the four listener callbacks, only completion does any work.
 */
package com.dorrerio.javaagent.plugin.asyncServlet.V;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletResponse;

public class AsyncListenerWrapper implements AsyncListener {

    /**
     * Per-request data shared with NDSys; it is set once by the constructor and read only in
     * onComplete.
     */
    private ThreadCallOutHandler.ThreadCallOutData bean;

    public AsyncListenerWrapper() {

    }
    public AsyncListenerWrapper(ThreadCallOutHandler.ThreadCallOutData bean) {
        this.bean = bean;
    }

    /**
     * On completion of the async request, records the response status code on the parent bean
     * and dumps the complete sequence blob.
     */

    public void onComplete(AsyncEvent asyncEvent) throws IOException {
        
      // Without a bean there is nothing to attach the status to, so the dump is skipped.
      if(bean == null) {
          if(NDSys.getBCITrace() > 0)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncListenerWrapper | onComplete |  ThreadCallOutData is null, Hence returning ");
          return;
      }
      
      ServletResponse response = asyncEvent.getSuppliedResponse();
      
      // Stays 0 when the reflective lookup or call fails, so a bean can be dumped with status 0.
      int statusCode = 0;
     
      // getStatus is looked up reflectively since ServletResponse does not declare it
      try
      {      
        // getMethod only finds public methods, inherited ones included; a response class without a
        // public getStatus throws NoSuchMethodException, which the catch below absorbs.
        Method getStatus = response.getClass().getMethod("getStatus");
        statusCode = (Integer)getStatus.invoke(response);
      }
      catch(Exception e) 
      {
        if(NDSys.getEnableBCIErrorlog() > 0) {
          NDListener.logBCIError(Server.TestRunIDValue, "AsyncListenerWrapper", "onComplete", "Exception while getting status code for ServletResponse", e);
        }
      } 
     
      // The status must be on the bean before the dump, which reads the bean.
      bean.setParentStatusCode(statusCode);
      NDSys.dumpCompleteSeqBlobForAsync(bean);
      
    }

    /**
     * Error, start and timeout events are ignored; only completion triggers the dump.
     */
    public void onError(AsyncEvent asyncEvent) throws IOException {
    }

    public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
    }

    public void onTimeout(AsyncEvent asyncEvent) throws IOException {
    }

}
