// Stand-in for MSAL's prompt behaviour of an interactive sign-in.
package com.microsoft.identity.client

/**
 * MSAL's Prompt has more values; only LOGIN here.
 */
enum class Prompt { LOGIN }
