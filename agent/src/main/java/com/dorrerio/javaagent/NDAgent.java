package com.dorrerio.javaagent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * The agent's start. Loaded by the system class loader, it names no ByteBuddy, ndutils or plugin type: it puts its own
 * jar on the bootstrap search and calls the installer from there, so that every class loader sees one copy of them.
 */
public class NDAgent {

  public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
    // Opening the code source as a JarFile fails unless the agent runs from a jar file.
    JarFile agentJar = new JarFile(new File(NDAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    instrumentation.appendToBootstrapClassLoaderSearch(agentJar);
    // A null loader resolves the installer from the bootstrap search appended just above.
    Class.forName("com.dorrerio.javaagent.NDAgentInstaller", true, null)
        .getMethod("install", Instrumentation.class, JarFile.class).invoke(null, instrumentation, agentJar);
  }
}
