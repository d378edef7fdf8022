/*
 * Carries an async request's flowpath and request hash from NDSys.updateParentBean to
 * NDSys.dumpCompleteSeqBlobForAsync, along with the status set in between.
 */
package com.dorrerio.ndutils;

public class ThreadCallOutHandler {

    /** An async request's flowpath, carried from startAsync to its completion. */
    public static class ThreadCallOutData {
        final NDTransactionContext context;
        final int requestHash;
        /**
         * Volatile, so a status written on one thread is seen by whichever thread later dumps the
         * record.
         */
        volatile int parentStatusCode;

        ThreadCallOutData(NDTransactionContext context, int requestHash) {
            this.context = context;
            this.requestHash = requestHash;
        }

        public void setParentStatusCode(int parentStatusCode) {
            this.parentStatusCode = parentStatusCode;
        }
    }
}
