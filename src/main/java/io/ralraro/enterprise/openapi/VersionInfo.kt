/*
 * Holds fixed build identifiers for the openapi artifact and formats a short label from the
 * version and commit.
 */
package io.ralraro.enterprise.openapi

/**
 * Build facts (version + git metadata).
 */
object VersionInfo {
    val version: String = "1.29.2"
    val gitCommit: String = "470f0ec409ce00f8647e4e4d1004b41fb2091b9d"
    val gitShortCommit: String = "470f0ec4"
    val group: String = "io.ralraro.enterprise"
    val name: String = "openapi"

    /**
     * Gives the label in the form v1.29.2(470f0ec4).
     */
    fun describe(): String = "v$version($gitShortCommit)"
}
