/*
 * Instruments the JDK 11 java.net.http client using Byte Buddy advice. getEntryPoint and
 * getTypeMatcher both pick the jdk.internal.net.http.HttpClientFacade class. Two nested advice
 * classes wrap its send and sendAsync methods with the NDSys backend-call entry and exit hooks.
 * Trace logging runs only while NDSys.getBCITrace() is above zero. Every hook body catches
 * Exception, so a failing monitor call never reaches the HTTP caller, and it is logged only when
 * the BCI error-log level is above one.
 */
package com.dorrerio.javaagent.plugin.httpClient.v11_0;

import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.isPublic;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.takesArguments;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletionStage;

public class HttpClientInterceptor {

   /*
     attachTo class jdk.internal.net.http.HttpClientFacade
     rightPackage jdk.internal.net.http
     rightClass HttpClientFacade
     */
  public static String getEntryPoint() {

    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | getEntryPoint |  Inside HttpClientInterceptor getEntryPoint ");
    }

    return "jdk.internal.net.http.HttpClientFacade";
  }  

  public static ElementMatcher<? super TypeDescription> getTypeMatcher() {

    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | getTypeMatcher |  Inside HttpClientInterceptor getTypeMatcher ");
    }

    // named matches only this exact class name, so other HttpClient implementations or subclasses
    // are not selected.
    return ElementMatchers.named("jdk.internal.net.http.HttpClientFacade");
  }

  // For HttpClient Api of JDK 11

  public static class JDKHttpClientInterceptorSend {

    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {

    if (NDSys.getBCITrace() > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | JDKHttpClientInterceptorSend | getMethodMatcher |  Inside Send getMethodMatcher ");
    }

      // The public two-argument send is the blocking HttpClient.send(HttpRequest, BodyHandler).
      return named("send").and(takesArguments(2)).and(isPublic());
    }

    /**
     * With inline = true, Byte Buddy copies this advice body into send's bytecode instead of
     * calling it.
     */
    @Advice.OnMethodEnter(inline = true)
    public static void onEntry(@Advice.Argument(0) HttpRequest request) {

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | JDKHttpClientInterceptorSend | onEntry |  Inside Send OnEntry HttpClientInterceptor HttpClientInterceptor.class.getClassLoader() = " + HttpClientInterceptor.class.getClassLoader());
      }
      
      try {
        NDSys.entryOnBackendCall();
      } catch (Exception e) {

        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue,"HttpClientInterceptor","JDKHttpClientInterceptorSend","Exception in Send onEnter", e);
      }
    }

    /**
     * onThrowable = Throwable.class makes this exit advice run even when send throws. In that case
     * response is null, so the status-code step is skipped, but exitOnBackendCall still pairs with
     * the entry hook.
     */
    @Advice.OnMethodExit(inline = true, onThrowable = Throwable.class)
    public static void onExit(@Advice.Argument(0) HttpRequest request, @Advice.Return HttpResponse<?> response) {

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | JDKHttpClientInterceptorSend | onExit |  Inside Send OnExit . ");
      }

      try {

        NDSys.exitOnBackendCall();

        // The status code is reported only when error detection is enabled and a response exists.
        // For example, a 500 response is passed here before the general handler runs.
        if (NDSys.isEnableStatusCodeErrorDetection() && response != null)
          NDSys.handleHTTPBackendCallMonitor(response.statusCode());

        // Runs on every exit, whether or not the status-specific call above was made.
        NDSys.handleHTTPBackendCallMonitor();
        
      } catch (Exception e) {

        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue,"HttpClientInterceptor","JDKHttpClientInterceptorSend","Exception in Send OnExit", e);
      }
    }
  }

  public static class JDKHttpClientInterceptorSendAsync {

    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | JDKHttpClientInterceptorSendAsync | getMethodMatcher |  Inside JDKHttpClientInterceptorSendAsync getMethodMatcher ");
      }

      return named("sendAsync").and(takesArguments(2)).and(isPublic());
    }

    /**
     * inline = false means this advice is invoked as a separate method call rather than being
     * copied into sendAsync.
     */
    @Advice.OnMethodEnter(inline = false)
    public static void onEntry(@Advice.Argument(0) HttpRequest request) {

      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | JDKHttpClientInterceptorSendAsync | onEntry |  Inside SendAsync OnEnter HttpClientInterceptor HttpClientInterceptor.class.getClassLoader() = " + HttpClientInterceptor.class.getClassLoader());
      }
      try {

        // The URI and request are handed over before the entry hook. Both calls share one try, so
        // an exception here, such as a null request, skips entryOnBackendCall.
        NDSysEx.handleHttpPlayAsyncCallout(request.uri().toString(), request);
        NDSys.entryOnBackendCall();
 
      } catch (Exception nex) {

        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "HttpClientInterceptor", "JDKHttpClientInterceptorSendAsync", "Exception in SendAsync onEnter", nex);
      }
    }

    /**
     * There is no onThrowable here, so this advice runs only when sendAsync returns normally.
     */
    @Advice.OnMethodExit(inline = true)
    public static void onExit(@Advice.Return CompletionStage cs) {
    
      // This fixed method name labels the callout that is passed to processPlayWSHttpCallout along
      // with the returned stage.
      String fqm = "jdk.internal.net.http.HttpClientFacade.sendAsync";
      if (NDSys.getBCITrace() > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "","HttpClientInterceptor | JDKHttpClientInterceptorSendAsync | onExit |  Inside SendAsync OnExit HttpClientInterceptor " );
      }

      try {
        
        // The exit is recorded when sendAsync hands back its CompletionStage, which may be before
        // the response has arrived.
        NDSys.exitOnBackendCall();
        NDSysEx.processPlayWSHttpCallout(cs,fqm);

      } catch (Exception e) {

        if (NDSys.getEnableBCIErrorlog() > 1)
          NDListener.logBCIError(Server.TestRunIDValue,"HttpClientInterceptor","JDKHttpClientInterceptorSendAsync","Exception in SendAsync OnExit ", e);      
      }
    }
  }
}
