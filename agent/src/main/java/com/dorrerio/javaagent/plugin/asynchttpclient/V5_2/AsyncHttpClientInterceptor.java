/*
 * Instruments the Apache async HTTP client so that each matching execute call is recorded as an
 * outbound backend call. The type matcher and the entry point both name the client class. The
 * method matcher picks the three-argument execute overload, and the advice runs on entry to it.
 * The advice stamps a tracking header on the request, opens an asynchronous tier call, and swaps
 * the caller's callback for a wrapper that ends that tier call when the response, failure or
 * cancellation arrives.
 */
package com.dorrerio.javaagent.plugin.asynchttpclient.V5_2;

import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.takesArgument;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher.Junction;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;

import java.net.URI;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;

public class AsyncHttpClientInterceptor  {

	public static String getEntryPoint() {
		if (NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",
					"AsyncHttpClientInterceptor | getEntryPoint |  Inside AsyncHttpClientInterceptor getEntryPoint ");

		return "org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient";
	}

	public static ElementMatcher<? super TypeDescription> getTypeMatcher() {
		if (NDSys.getBCITrace() > 0)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "",
					"AsyncHttpClientInterceptor | getTypeMatcher |  Inside AsyncHttpClientInterceptor getTypeMatcher ");

		return named("org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient");
	}

	public static class AsyncAdvice {

		/**
		 * Order matters: the header must be set before the client sends the request, and the tier
		 * call must begin before the wrapper is built, because the wrapper receives its data bean.
		 * If anything throws before the callback is replaced, the error is logged and execute
		 * proceeds with its original callback.
		 */
		@Advice.OnMethodEnter(inline = true)
		public static void onEnter(
				@Advice.Argument(0) SimpleHttpRequest request,
				@Advice.Argument(value = 2, readOnly = false) FutureCallback<SimpleHttpResponse> callback) {

			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"AsyncHttpClientInterceptor | AsyncAdvice | onEnter |  Inside AsyncAdvice onEnter ");

			// Descriptor-form signature of the same overload that getMethodMatcher selects; it
			// labels the tier call that is begun here and ended by the wrapper.
			String fqm = "org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient.execute(Lorg/apache/hc/client5/http/async/methods/SimpleHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;";

			try {
				long startTime = System.currentTimeMillis();
				// Both a wall-clock and a monotonic start time are taken so the backend call gets
				// a timestamp and a precise duration base.
				long startTimeInNano = System.nanoTime();

				URI uri = request.getUri();
				String host = uri.getHost();
				int port = uri.getPort();
				if (port == -1) {
					port = uri.getScheme().equals("https") ? 443 : 80;
				}

				String header = NDSysEx.handleHTTPAsyncBackendCall(startTime, startTimeInNano, host, port,
						uri.toString(), request.getMethod());

				// The value returned by handleHTTPAsyncBackendCall becomes this outgoing header,
				// so the receiving server can link the request to this call.
				request.setHeader(NDHelper.headerName, header);

				NDSys.entryOnBackendCall();

				NDTransactionContext context = NDTransactionManager.getContext();

				NDSysEx.AsyncDataBean asyncDataBean = NDSysEx.beginAsyncTierCallWithCTX(context, fqm);


				// With readOnly = false, assigning the parameter rewrites execute's third
				// argument, so the client reports its outcome to the wrapper, which then ends the
				// tier call begun above.
				callback = new NDWrapperFutureCallback(callback, asyncDataBean, fqm);

				if (NDSys.getBCITrace() > 2)
					NDListener.logBCITrace(Server.TestRunIDValue, "", "",
							"AsyncHttpClientInterceptor | AsyncAdvice | onEnter | Wrapped callback assigned");
			} catch (Exception e) {
				NDListener.logBCIError(Server.TestRunIDValue, "AsyncHttpClientInterceptor", "onEnter",
						"Exception occurred:", e);
			}

		}

		public static Junction<MethodDescription> getMethodMatcher() {

			if (NDSys.getBCITrace() > 0)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "",
						"AsyncHttpClientInterceptor | getMethodMatcher |  Inside AsyncHttpClientInterceptor getMethodMatcher ");

			// Each argument is matched by type name at its position, so only the overload taking a
			// request, a context and a callback is instrumented.
			return named("execute")
					.and(takesArgument(0, named("org.apache.hc.client5.http.async.methods.SimpleHttpRequest")))
					.and(takesArgument(1, named("org.apache.hc.core5.http.protocol.HttpContext")))
					.and(takesArgument(2, named("org.apache.hc.core5.concurrent.FutureCallback")));
		}
	}

}
