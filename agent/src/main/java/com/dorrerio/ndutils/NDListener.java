package com.dorrerio.ndutils;

/** Writes the agent's trace and error lines, one each, to standard error. */
public class NDListener {

    public static void logBCITrace(int testRunId, String className, String methodName, String message) {
        System.err.println("ND-TRACE tr=" + testRunId + " " + className + " " + methodName + " " + message);
    }

    /**
     * The error is printed through its toString, so no stack trace is written.
     */
    public static void logBCIError(int testRunId, String className, String methodName, String message, Throwable error) {
        System.err.println("ND-ERROR tr=" + testRunId + " " + className + " " + methodName + " " + message + " " + error);
    }
}
