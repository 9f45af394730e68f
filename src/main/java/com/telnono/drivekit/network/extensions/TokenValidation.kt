package com.telnono.drivekit.network.extensions

import com.telnono.drivekit.network.NetworkException
import com.telnono.octokit.common.JwtTokenDecoder

/**
 * Checks an access token before it is sent.
 */
internal object TokenValidation {

    private val decoder = JwtTokenDecoder()

    /**
     * @throws NetworkException.AuthFault when the token is not a readable JWT or has expired
     */
    @Throws(NetworkException.AuthFault::class)
    fun validate(token: String) {
        val jwt = try {
            decoder.decode(token)
        } catch (e: Throwable) {
            throw NetworkException.AuthFault("Access token can't be read", e)
        }
        if (jwt.isExpired) {
            throw NetworkException.AuthFault("Access token is expired")
        }
    }
}
