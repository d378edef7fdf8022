package com.dorrerio.javaagent.plugin.okhttp3.V5_0;

import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.nameEndsWith;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.named;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.returns;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp3Interceptor should have 3 methods. 1. getEntryPoint() - This method should return OkHttp3 class name. 2.
 * getTypeMatcher() - This should have a condition which will match a class. 3. OkHttpClientAdvice - Under this class
 * provide getMethodMatcher() - This method should return one ElementMatcher OnEntry()- This method provide transaction
 * monitoring logic of a method OnExit()- This method provide transaction monitoring logic of a method.
 */
public class OkHttp3Interceptor {

    /**
     * Gives Entry Point
     *
     * @return Entry point class name
     */
    public static String getEntryPoint() {

        if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "OkHttp3Interceptor | getEntryPoint |  Inside OkHttp3Interceptor getEntryPoint ");
        }
        // Used only in the install trace line; matching is done by getTypeMatcher.
        return "okhttp3.internal.connection.RealCall";
    }

    // It will return Type matcher on the basis of provided class, its method or any modifier
    public static ElementMatcher<? super TypeDescription> getTypeMatcher() {

        if (NDSys.getBCITrace() > 0) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "OkHttp3Interceptor | getTypeMatcher |  Inside OkHttp3Interceptor getTypeMatcher ");
        }
        // Any okhttp3 class ending in .RealCall, such as okhttp3.internal.connection.RealCall.
        // Each match needs an originalRequest field.
        return nameStartsWith("okhttp3.").and(nameEndsWith(".RealCall"));
    }

    // Here we are going to provide a method matcher including its name, class, modifier etc.
    public static class OkHttpClientAdvice {



        public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {

            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "OkHttp3Interceptor | OkHttpClientAdvice | getMethodMatcher |  Inside OkHttp3Interceptor getMethodMatcher ");
            }
            // Only execute is matched, so enqueued calls are not recorded.
            return named("execute").and(returns(hasSuperType(named("okhttp3.Response"))));
        }

        /**
         * Not inlined, so the advice reaches okhttp3 through the plugin classes injected into
         * RealCall's loader.
         */
        @Advice.OnMethodEnter(inline = false)
        @Advice.AssignReturned.ToFields(value = @Advice.AssignReturned.ToFields.ToField(value = "originalRequest", index = 0, typing = Assigner.Typing.DYNAMIC))
        public static void onEntry(@Advice.FieldValue("originalRequest") Request originalRequest) {

            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "OkHttp3Interceptor | OkHttpClientAdvice | onEntry |  Inside OkHttp3Interceptor onEntry ");
            }
            try {
                long startTime = System.currentTimeMillis();
                long startTimeInNano = System.nanoTime();

                // If originalRequest is null, this throws and is caught, and no call is opened.
                HttpUrl url = originalRequest.url();
                String host = url.host();
                // HttpUrl.port is never -1: OkHttp fills in the scheme's default, for example 443
                // for https.
                int port = url.port();
                // The host is passed as the url too, so the record shows the host, not the full
                // URL.
                NDSys.handleApacheHTTPBackendCall(startTime, startTimeInNano, host, port, host);
                // Must come after handleApacheHTTPBackendCall, whose fresh unentered call is then
                // entered with its host and port kept.
                NDSys.entryOnBackendCall();
            } catch (Exception e) {

                if (NDSys.getEnableBCIErrorlog()> 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "OkHttp3Interceptor", "OkHttpClientAdvice", "Exception in OkHttp3Interceptor  onEnter", e);
                }
            }
        }

        /**
         * This also runs when execute throws. response is then null, and the call ends without a
         * status.
         */
        @Advice.OnMethodExit(inline = false, onThrowable = Throwable.class)
        public static void onExit(@Advice.Return Response response) {

            if (NDSys.getBCITrace() > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "OkHttp3Interceptor | OkHttpClientAdvice | onExit |  Inside OkHttp3Interceptor onExit ");
            }
            try {
                NDSys.exitOnBackendCall();
                if (NDSys.isEnableStatusCodeErrorDetection() && response !=null) {
                    NDSys.handleHTTPBackendCallMonitor(response.code());
                }
                NDSys.handleHTTPBackendCallMonitor();
            } catch (Exception e) {

                if (NDSys.getEnableBCIErrorlog() > 1) {
                    NDListener.logBCIError(Server.TestRunIDValue, "OkHttp3Interceptor", "OkHttpClientAdvice", "Exception in OkHttp3Interceptor  onExit", e);
                }
            }
        }
    }
}
