package com.dorrerio.ndutils;

/**
 * Holds the header name that AsyncHttpClientInterceptor sets on outgoing requests.
 */
public class NDHelper {

    /** The header that carries the correlation value of an outgoing async call. */
    public static final String headerName = "X-ND-FlowPath";
}
