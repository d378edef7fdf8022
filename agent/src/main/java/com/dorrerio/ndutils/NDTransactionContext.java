package com.dorrerio.ndutils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** A flowpath: one request's record, with a unique instance id and the calls made in it, in order. */
public class NDTransactionContext {

    private static final AtomicLong instances = new AtomicLong();

    final long instance = instances.incrementAndGet();
    /**
     * Copy-on-write, so appends from completing threads never disturb a reader.
     */
    final List<String> seqBlob = new CopyOnWriteArrayList<>();
}
