/*
 * Drives NDSys directly on the test thread, with System.out pointed at records for each test, and
 * reads the last line printed. callWithStatus follows the order that a synchronous call takes:
 * note it, enter, exit, set the status, then end it, which writes the record.
 */
package com.dorrerio.ndutils;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on: the thread's open call, its status and its flowpath. */
class NDSysTest {

    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void captureRecords() {
        stdout = System.out;
        // The real stdout is kept so that restoreStdout can put it back after each test.
        System.setOut(new PrintStream(records, true));
    }

    @AfterEach
    void restoreStdout() {
        System.setOut(stdout);
    }

    private String lastRecord() {
        String[] lines = records.toString().split("\n");
        // split drops trailing empty strings, so the last element is the last record line, not the
        // empty text after its newline.
        return lines[lines.length - 1];
    }

    private String callWithStatus(int statusCode) {
        NDSys.handleApacheHTTPBackendCall(System.currentTimeMillis(), System.nanoTime(), "127.0.0.1", 8080, "/orders");
        NDSys.entryOnBackendCall();
        NDSys.exitOnBackendCall();
        NDSys.handleHTTPBackendCallMonitor(statusCode);
        NDSys.handleHTTPBackendCallMonitor();
        return lastRecord();
    }

    @Test
    void aStatusOf400OrMoreMarksTheCallAsAnError() {
        assertTrue(callWithStatus(399).contains("host=127.0.0.1 port=8080 url=/orders"), lastRecord());
        assertTrue(lastRecord().contains("status=399 error=false"), lastRecord());
        assertTrue(callWithStatus(400).contains("status=400 error=true"), lastRecord());
    }

    @Test
    void aCallAfterAnUnmatchedEntryIsTimedFromItsOwnEntry() throws InterruptedException {
        NDSys.entryOnBackendCall(); // as the async client advice leaves it: no exit, no end
        Thread.sleep(300);
        // The second entry finds the first call already entered, so it starts a new call timed
        // from here; the 300 ms sleep stays out of its duration.
        NDSys.entryOnBackendCall();
        NDSys.exitOnBackendCall();
        NDSys.handleHTTPBackendCallMonitor();
        Matcher duration = Pattern.compile("duration=(\\d+)ms").matcher(lastRecord());
        assertTrue(duration.find() && Long.parseLong(duration.group(1)) < 300, lastRecord());
    }

    @Test
    void updateParentBeanTakesTheFlowpathOffTheThread() {
        NDSys.updateParentBean(0); // the test starts on a new flowpath
        callWithStatus(200);
        NDTransactionContext flowpath = NDTransactionManager.getContext();
        // removeContext means the next getContext builds a new flowpath through withInitial.
        ThreadCallOutHandler.ThreadCallOutData bean = NDSys.updateParentBean(42);
        assertNotSame(flowpath, NDTransactionManager.getContext());

        bean.setParentStatusCode(201);
        NDSys.dumpCompleteSeqBlobForAsync(bean);
        // calls=1 comes from callWithStatus(200); tr=0 holds when ndTestRunId is unset.
        assertTrue(lastRecord().startsWith("ND-FP tr=0 fp=" + flowpath.instance + " request=42 status=201 calls=1 [{host=127.0.0.1"), lastRecord());
    }
}
