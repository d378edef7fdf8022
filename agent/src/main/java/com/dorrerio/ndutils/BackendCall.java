package com.dorrerio.ndutils;

/** One outgoing call of a flowpath, from its start until its record is written. */
class BackendCall {

    final String host;
    final int port;
    final String url;
    final long startTime;
    final long startTimeInNano;
    long endTimeInNano;
    int statusCode;
    boolean error;
    boolean entered;

    BackendCall(String host, int port, String url, long startTime, long startTimeInNano) {
        this.host = host;
        this.port = port;
        this.url = url;
        this.startTime = startTime;
        this.startTimeInNano = startTimeInNano;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        // For example, 404 and 500 are errors, while 302 and an unset 0 are not.
        this.error = statusCode >= 400;
    }

    /** Adds the call to the flowpath and writes its record. */
    void end(NDTransactionContext context) {
        // Zero means no exit time was stamped, so the end is taken now.
        if (endTimeInNano == 0)
            endTimeInNano = System.nanoTime();
        // Truncated to whole milliseconds: 2,999,999 ns shows as 2ms.
        String call = "{host=" + host + " port=" + port + " url=" + url + " start=" + startTime + " status=" + statusCode
                + " error=" + error + " duration=" + (endTimeInNano - startTimeInNano) / 1000000 + "ms}";
        context.seqBlob.add(call);
        System.out.println("ND-CALL tr=" + Server.TestRunIDValue + " fp=" + context.instance + " " + call);
    }
}
