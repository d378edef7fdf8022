package com.dorrerio.ndutils;

/**
 * TestRunIDValue is read once from -DndTestRunId, and is 0 when unset or not a number.
 */
public class Server {

    /** The test run that records belong to. */
    public static final int TestRunIDValue = Integer.getInteger("ndTestRunId", 0);
}
