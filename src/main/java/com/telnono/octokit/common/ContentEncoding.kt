package com.telnono.octokit.common

/**
 * A Content-Encoding of an HTTP body, with its header value.
 */
enum class ContentEncoding(val headerValue: String) {
    /**
     * headerValue is the exact token sent in the Content-Encoding header.
     */
    GZIP("gzip"),
}
