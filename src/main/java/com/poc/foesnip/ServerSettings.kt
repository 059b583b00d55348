/*
 * Each property is read again on every access, so a value set at run time applies to the next
 * address asked for.
 */
package com.poc.foesnip

/**
 * Addresses of the app's server and of the stats site. The defaults are the addresses the app was
 * written for; the system properties `foesnip.server` and `foesnip.stats` (scheme, host and port)
 * point them elsewhere, such as the stub server on this machine.
 */
object ServerSettings {
    /**
     * The scheme is used only for the default. An override is returned as given.
     */
    fun appServer(scheme: String): String = System.getProperty("foesnip.server") ?: "$scheme://203.0.113.10"

    val statsSite: String
        get() = System.getProperty("foesnip.stats") ?: "https://foe.scoredb.io"
}
