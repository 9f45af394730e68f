package com.telnono.octokit.extensions

import com.telnono.octokit.common.ContentEncoding
import com.telnono.octokit.common.RawRepresentable
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.GzipSink
import okio.GzipSource
import okio.buffer

private const val AUTHORIZATION = "Authorization"
private const val CONTENT_ENCODING = "Content-Encoding"

/** [baseUrl] followed by the relative [path]. */
fun Request.Builder.url(baseUrl: String, path: RawRepresentable<String>): Request.Builder =
    url(baseUrl.trimEnd('/') + "/" + path.rawValue.trimStart('/'))

/**
 * Credentials.basic builds the Basic scheme value, which is "username:password" in Base64.
 */
fun Request.Builder.authBasic(username: String, password: String): Request.Builder =
    header(AUTHORIZATION, Credentials.basic(username, password))

fun Request.Builder.authBearerToken(token: String): Request.Builder = header(AUTHORIZATION, "Bearer $token")

/** Adds a query parameter to the URL already set; a null [value] adds nothing. */
fun Request.Builder.addQueryParameter(name: String, value: String?): Request.Builder =
    if (value == null) this else url(build().url.newBuilder().addQueryParameter(name, value).build())

/** POSTs [body], gzipped with its Content-Encoding header when [encoding] is GZIP. */
fun Request.Builder.post(body: RequestBody, encoding: ContentEncoding?): Request.Builder = when (encoding) {
    // The header and the compressed body go together. Sending either one alone would make the
    // receiver misread the body.
    ContentEncoding.GZIP -> header(CONTENT_ENCODING, encoding.headerValue).post(body.gzip())
    // This when covers every case only while GZIP is the sole ContentEncoding entry. A new entry
    // needs its own branch here.
    null -> post(body)
}

private fun RequestBody.gzip(): RequestBody {
    val compressed = Buffer()
    // Closing the gzip sink writes the gzip trailer. Reading the buffer before close would give a
    // truncated stream.
    GzipSink(compressed).buffer().use { writeTo(it) }
    // The whole compressed body is held in memory. The content type is kept, and the length
    // becomes the compressed size.
    return compressed.readByteArray().toRequestBody(contentType())
}

/** The encoding named by the Content-Encoding header, or null when absent or unknown. */
fun Request.contentEncoding(): ContentEncoding? = header(CONTENT_ENCODING)?.trim()?.let { value ->
    ContentEncoding.entries.firstOrNull { it.headerValue.equals(value, ignoreCase = true) }
}

/** This gzipped body, uncompressed, with the same content type. */
fun RequestBody.ungzip(): RequestBody {
    val compressed = Buffer()
    writeTo(compressed)
    // Throws IOException when the body is not valid gzip.
    val bytes = GzipSource(compressed).buffer().use { it.readByteArray() }
    return bytes.toRequestBody(contentType())
}

/** True when [endpoint] is one of the URL's path segments. */
fun Request.isOnEndpoint(endpoint: String): Boolean = url.pathSegments.contains(endpoint)
