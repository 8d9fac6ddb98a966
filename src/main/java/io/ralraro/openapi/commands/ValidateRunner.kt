/*
 * Runs picocli's ValidateCommand with the caller's options while a StaticExampleCombiner is hooked
 * into the after-loading-static-examples lifecycle event. The combiner is set to the
 * duplicate-detection mode. runValidateCommand registers the combiner, executes a fresh command,
 * then removes the hook and returns the mapped exit result.
 */
package io.ralraro.openapi.commands

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.enterprise.runner.DuplicateExampleDetectionCheck
import io.ralraro.enterprise.runner.ExitResult
import io.ralraro.enterprise.runner.ValidateCommandRunner
import io.ralraro.openapi.competing.StaticExampleCombiner
import picocli.CommandLine

class ValidateRunner : CommandRunnerSupport, ValidateCommandRunner {
    fun commandLine(): CommandLine {
        return CommandLine(validateCommand())
    }

    override fun runValidateCommand(
        options: ValidateCommandOptions,
        duplicateExampleDetectionCheck: DuplicateExampleDetectionCheck
    ): ExitResult {
        return withStaticExampleCombiner(duplicateExampleDetectionCheck) {
            execute(options)
        }
    }

    private fun validateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand {
        return ValidateCommand(options = options)
    }

    // The combiner hook is registered only while the block runs
    private fun <T> withStaticExampleCombiner(check: DuplicateExampleDetectionCheck, block: () -> T): T {
        // check.mode() is read once here, so the combiner keeps the mode that was in force at
        // registration.
        val combiner = StaticExampleCombiner(check.mode())
        LifecycleHooks.afterLoadingStaticExamples.register(combiner)
        // The block's result is held so it can still be returned after the hook is removed.
        val value = block()
        LifecycleHooks.afterLoadingStaticExamples.remove(combiner)
        return value
    }

    private fun execute(options: ValidateCommandOptions): ExitResult {
        // The caller's options replace the defaults, and picocli runs with no arguments.
        val exit = CommandLine(validateCommand(options)).execute()
        return ExitResult.fromExitCode(exit)
    }
}
