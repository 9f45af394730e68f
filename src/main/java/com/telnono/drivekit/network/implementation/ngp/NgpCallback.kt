package com.telnono.drivekit.network.implementation.ngp

import com.telnono.octokit.common.ContentEncoding

/**
 * What an [NgpClient] asks its owner for each request, and what it tells it.
 */
internal interface NgpCallback {

    /**
     * The SDK instance id added to the User-Agent, if any.
     */
    fun instanceId(client: NgpClient): String?

    /**
     * Headers added to every request; they may replace Accept and User-Agent.
     */
    fun additionalHeaders(client: NgpClient): Map<String, String>?

    /**
     * How event uploads are encoded; null sends them as they are.
     */
    fun contentEncoding(client: NgpClient): ContentEncoding?

    fun onBytesTransferred(client: NgpClient, bytes: Long)
}
