// Stand-in for the core library: its version.
package io.ralraro.ralraro.core

object VersionInfo {
    const val version = "2.29.0"
    fun describe(): String = version
}
