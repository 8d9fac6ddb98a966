/*
 * Holds the monitor endpoint path along with a private version constant.
 */
package io.ralraro.openapi.cache

object MonitorConstants {
    const val monitorPath = "/monitor"
    private const val version = "2"
}
