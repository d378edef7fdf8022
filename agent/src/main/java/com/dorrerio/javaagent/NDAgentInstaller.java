package com.dorrerio.javaagent;

import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.isSynthetic;
import static dorrerio.shaded.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

import dorrerio.shaded.net.bytebuddy.agent.builder.AgentBuilder;
import dorrerio.shaded.net.bytebuddy.asm.Advice;
import dorrerio.shaded.net.bytebuddy.description.method.MethodDescription;
import dorrerio.shaded.net.bytebuddy.description.type.TypeDescription;
import dorrerio.shaded.net.bytebuddy.dynamic.ClassFileLocator;
import dorrerio.shaded.net.bytebuddy.dynamic.loading.ClassInjector;
import dorrerio.shaded.net.bytebuddy.matcher.ElementMatcher;
import dorrerio.shaded.net.bytebuddy.pool.TypePool;
import dorrerio.shaded.net.bytebuddy.utility.JavaModule;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Installs the plugins. Loaded by the boot class loader (see {@link NDAgent}); plugin classes are only reached through
 * method handles and described from the agent jar's bytes, since reflecting on them would resolve the instrumented
 * libraries' types, which the boot class loader cannot see.
 */
public class NDAgentInstaller {

  /**
   * Each plugin needs public static getEntryPoint and getTypeMatcher. Each public nested class is
   * an advice and needs getMethodMatcher.
   */
  private static final String[] PLUGINS = {
      "com.dorrerio.javaagent.plugin.asyncServlet.V.AsyncServletInterceptor",
      "com.dorrerio.javaagent.plugin.asynchttpclient.V5_2.AsyncHttpClientInterceptor",
      "com.dorrerio.javaagent.plugin.httpClient.v11_0.HttpClientInterceptor",
      "com.dorrerio.javaagent.plugin.okhttp3.V5_0.OkHttp3Interceptor"};

  @SuppressWarnings("unchecked")
  public static void install(Instrumentation instrumentation, JarFile agentJar) throws Throwable {
    // Plugin and advice bytes are read from the jar file itself, not through a class loader.
    ClassFileLocator agentClasses = ClassFileLocator.ForJarFile.of(new File(agentJar.getName()));
    // A public lookup finds only public members of public classes.
    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
    // Agent and shaded classes are never transformed, so the agent does not instrument its own
    // code.
    AgentBuilder agentBuilder = new AgentBuilder.Default()
        .ignore(nameStartsWith("com.dorrerio.").or(nameStartsWith("dorrerio.shaded.")).or(isSynthetic()))
        .with(new AgentBuilder.Listener.Adapter() {
          @Override
          public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
            // Types that fail to instrument are reported only when error logging is above 0.
            if (NDSys.getEnableBCIErrorlog() > 0)
              NDListener.logBCIError(Server.TestRunIDValue, "NDAgentInstaller", "onError", "Could not instrument " + typeName, throwable);
          }
        });

    for (String plugin : PLUGINS) {
      Class<?> pluginClass = Class.forName(plugin, true, null);
      String entryPoint = (String) lookup.findStatic(pluginClass, "getEntryPoint", MethodType.methodType(String.class)).invoke();
      ElementMatcher<? super TypeDescription> typeMatcher = (ElementMatcher<? super TypeDescription>)
          lookup.findStatic(pluginClass, "getTypeMatcher", MethodType.methodType(ElementMatcher.class)).invoke();

      // the plugin uses the instrumented library's types: its package is defined in the loader of each instrumented type
      String packagePath = plugin.substring(0, plugin.lastIndexOf('.') + 1).replace('.', '/');
      // For ...plugin.okhttp3.V5_0.OkHttp3Interceptor the prefix is
      // com/dorrerio/javaagent/plugin/okhttp3/V5_0/, so nested advice and helper classes match,
      // and so do subpackages.
      Set<String> pluginPackage = agentJar.stream().map(entry -> entry.getName())
          .filter(name -> name.startsWith(packagePath) && name.endsWith(".class"))
          .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
          .collect(Collectors.toSet());
      // A nested class without getMethodMatcher makes findStatic throw, which stops the whole
      // install.
      Map<String, ElementMatcher<? super MethodDescription>> advices = new LinkedHashMap<>();
      for (Class<?> adviceClass : pluginClass.getClasses())
        advices.put(adviceClass.getName(), (ElementMatcher<? super MethodDescription>)
            lookup.findStatic(adviceClass, "getMethodMatcher", MethodType.methodType(ElementMatcher.Junction.class)).invoke());
      // Transforms can run concurrently, so a concurrent set ensures each loader gets the plugin
      // package at most once.
      Set<ClassLoader> injected = ConcurrentHashMap.newKeySet();
      agentBuilder = agentBuilder.type(typeMatcher).transform((builder, type, classLoader, module, protectionDomain) -> {
        // Bootstrap types (null loader) get nothing injected, because the plugin is already on the
        // bootstrap search.
        if (classLoader != null && injected.add(classLoader))
          new ClassInjector.UsingReflection(classLoader).injectRaw(pluginPackage, agentClasses);
        // A named module is made to read the loader's unnamed module, which holds the injected
        // plugin classes, so the advice can link to them.
        if (classLoader != null && module != null && module.isNamed())
          instrumentation.redefineModule((Module) module.unwrap(), Set.of(classLoader.getUnnamedModule()),
              Map.of(), Map.of(), Set.of(), Map.of());
        // advice is described from the agent jar's bytes, its parameter types from the instrumented type's loader
        ClassFileLocator locator = new ClassFileLocator.Compound(agentClasses, ClassFileLocator.ForClassLoader.of(classLoader));
        TypePool typePool = TypePool.Default.of(locator);
        for (Map.Entry<String, ElementMatcher<? super MethodDescription>> advice : advices.entrySet())
          builder = builder.visit(Advice.to(typePool.describe(advice.getKey()).resolve(), locator).on(advice.getValue()));
        return builder;
      });
      if (NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDAgentInstaller", "install", "Installed " + plugin + " for " + entryPoint);
    }
    agentBuilder.installOn(instrumentation);
  }
}
