/*
 * Supplies the ByteBuddy pieces that hook async request start: a class name, a type matcher for
 * concrete HttpServletRequest implementations and a method matcher for the two-argument
 * startAsync. The advice runs out of line. Before startAsync, onEntry derives a bean from the hash
 * code of the request's applicationRequest field. After startAsync, ByteBuddy hands that bean to
 * onExit through @Advice.Enter, and onExit registers an AsyncListenerWrapper on the returned
 * AsyncContext. On completion of the async request, that listener records the status code on the
 * bean.
 */
package com.dorrerio.javaagent.plugin.asyncServlet.V;

import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.implementation.bytecode.assign.Assigner;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;

public class AsyncServletInterceptor {

  public static String getEntryPoint() {
    if(NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncServletInterceptor | getEntryPoint |  Inside AsyncServletInterceptor getEntryPoint ");
    
      // The name of Tomcat's connector Request class.
      return "org.apache.catalina.connector.Request";          
   
  }
  
  public static ElementMatcher<? super TypeDescription> getTypeMatcher() {
    if(NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncServletInterceptor | getTypeMatcher |  inside AsyncServletInterceptor getTypeMatcher ");
    // Interfaces are excluded because only concrete classes have a startAsync body to advise.
    return ElementMatchers.not(ElementMatchers.isInterface()).and(ElementMatchers.hasSuperType(ElementMatchers.named("javax.servlet.http.HttpServletRequest")));
  }

  public static class AsyncServletAdvice {
    

    public static ElementMatcher.Junction<MethodDescription> getMethodMatcher() {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncServletInterceptor | AsyncServletAdvice | getMethodMatcher |  inside AsyncServletAdvice getMethodMatcher ");
      // Requiring two arguments and an AsyncContext return limits the match to the startAsync
      // overload that takes a request and response.
      return ElementMatchers.named("startAsync").and(ElementMatchers.takesArguments(2)).and(ElementMatchers.returns(ElementMatchers.named("javax.servlet.AsyncContext")));

    }

    @Advice.OnMethodEnter(inline = false)
    @Advice.AssignReturned.ToFields(@Advice.AssignReturned.ToFields.ToField(index = 0, value = "applicationRequest", typing = Assigner.Typing.DYNAMIC))
    public static ThreadCallOutHandler.ThreadCallOutData onEntry(@Advice.FieldValue(value = "applicationRequest") HttpServletRequest applicationRequest) {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncServletInterceptor | AsyncServletAdvice | onEntry |  Inside AsyncServletAdvice OnEntry ");
      
      // The key is the identity-based hash code of the wrapped request, so the bean is tied to
      // that particular request object.
      return NDSys.updateParentBean(applicationRequest.hashCode());
    }

    @Advice.OnMethodExit(inline = false)
    public static void onExit(@Advice.Return AsyncContext asyncContext, @Advice.Enter ThreadCallOutHandler.ThreadCallOutData bean) {
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "AsyncServletInterceptor | AsyncServletAdvice | onExit |  Inside AsyncServletAdvice OnExit ");
      // Each matched startAsync call adds one listener that holds the bean from onEntry.
      asyncContext.addListener(new AsyncListenerWrapper(bean));
    }
  }
}
