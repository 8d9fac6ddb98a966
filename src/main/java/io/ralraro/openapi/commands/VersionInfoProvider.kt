/*
 * Supplies picocli's version text as two labeled lines, one for the enterprise build and one for
 * the core build. It can also parse those same lines back into a label-to-version map.
 */
package io.ralraro.openapi.commands

import io.ralraro.enterprise.openapi.VersionInfo
import picocli.CommandLine

class VersionInfoProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        return arrayOf(
            "Ralraro Enterprise Version: ${VersionInfo.describe()}",
            "Ralraro Version: ${io.ralraro.ralraro.core.VersionInfo.describe()}"
        )
    }

    companion object {
        // Maps each "<label>: <version>" line to label -> version
        fun versionInfoMap(): Map<String, String> {
            // Each value is trimmed, and the key for the second line is Ralraro Version.
            return VersionInfoProvider().version.associate { property ->
                val (key, value) = property.split(": ").map { it.trim() }
                key to value
            }
        }
    }
}
