// Stand-in for MSAL's exception type (the MSAL library is not served here).
package com.microsoft.identity.client.exception

/**
 * The message carries the code too; MSAL's gives only the text.
 */
open class MsalException(val errorCode: String, message: String) : Exception("$errorCode: $message")
