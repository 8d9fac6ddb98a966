/*
 * Wraps BackwardCompatibilityCheckCommandV2 in picocli. commandLine builds it with default
 * options. runBackwardCompatibilityCheck runs a command built from the caller's options and turns
 * picocli's integer exit code into an ExitResult.
 */
package io.ralraro.openapi.commands

import application.backwardCompatibility.BackwardCompatibilityCheckCommandV2
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import io.ralraro.enterprise.runner.CommandRunner
import io.ralraro.enterprise.runner.ExitResult
import picocli.CommandLine

class BackwardCompatibilityCheckRunner : CommandRunner, CommandRunnerSupport {
    fun commandLine(): CommandLine {
        return CommandLine(createCommand())
    }

    override fun runBackwardCompatibilityCheck(
        options: BackwardCompatibilityCheckOptions
    ): ExitResult {
        // No arguments are passed to execute, so the options object alone configures this run.
        val command = CommandLine(createCommand(options))
        val exitCode = command.execute()
        return ExitResult.fromExitCode(exitCode)
    }

    private fun createCommand(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()): BackwardCompatibilityCheckCommandV2 {
        return BackwardCompatibilityCheckCommandV2(options)
    }
}
