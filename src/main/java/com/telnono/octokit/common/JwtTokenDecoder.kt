package com.telnono.octokit.common

import android.util.Base64
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Reads a JSON Web Token. The signature is not checked.
 */
class JwtTokenDecoder {

    /**
     * @throws IllegalArgumentException when the token does not have three parts
     * @throws org.json.JSONException when a part is not a JSON object
     */
    fun decode(token: String): Jwt {
        val parts = token.trim().split('.')
        // An empty token splits into one part and fails here.
        require(parts.size == 3) { "A JWT has 3 parts, found ${parts.size}" }
        // Decoded only so a malformed header throws; its claims are dropped.
        decodePart(parts[0]) // the header must be JSON too
        return Jwt(payload = decodePart(parts[1]))
    }

    // Accepts the URL-safe and the standard alphabet, with or without padding.
    private fun decodePart(part: String): JSONObject {
        // Turns the standard alphabet into the URL-safe one and drops padding, so "ab+/==" decodes
        // as "ab-_".
        val urlSafe = part.replace('+', '-').replace('/', '_').trimEnd('=')
        val bytes = Base64.decode(urlSafe, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return JSONObject(String(bytes, Charsets.UTF_8))
    }
}

/**
 * A decoded token; it expires at its "exp" claim (epoch seconds), or never without one.
 */
class Jwt(val payload: JSONObject) {

    val isExpired: Boolean
        get() = payload.has("exp") && TimeUnit.SECONDS.toMillis(payload.getLong("exp")) <= now()
}
