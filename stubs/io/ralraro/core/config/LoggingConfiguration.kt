// Stand-in for the core library: logging settings and reading the configuration file.
package io.ralraro.core.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import java.io.File

data class LoggingConfiguration(val debug: Boolean = false) {
    companion object {
        data class LoggingFromOpts(val isTestRun: Boolean = false, val debug: Boolean = false)
        fun from(opts: LoggingFromOpts): LoggingConfiguration = LoggingConfiguration(opts.debug)
    }
}

fun toRalraroConfig(file: File): RalraroConfig = loadRalraroConfigIfAvailableElseDefault(file.path)
