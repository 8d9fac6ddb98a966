/*
 * Root picocli command that returns exit code 0 without doing any work, plus a helper that picks a
 * verbose or non-verbose console logger.
 */
package io.ralraro.openapi.application

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.NonVerbose
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.setLogger
import io.ralraro.openapi.commands.VersionInfoProvider
import picocli.CommandLine
import java.util.concurrent.Callable

/**
 * INHERIT scope passes these settings, including the standard help and version options, on to any
 * subcommands.
 */
@CommandLine.Command(
    name = "ralraro-openapi",
    versionProvider = VersionInfoProvider::class,
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT
)
class RalraroOpenAPICommand : Callable<Int> {

    override fun call(): Int {
        return 0
    }

    companion object {
        fun configureLogger(verbose: Boolean) {
            // Both modes wrap the same console-only printer, and only the verbosity wrapper
            // differs.
            setLogger(when (verbose) {
                true -> Verbose(CompositePrinter(listOf(ConsolePrinter)))
                false -> NonVerbose(CompositePrinter(listOf(ConsolePrinter)))
            })
        }
    }
}
