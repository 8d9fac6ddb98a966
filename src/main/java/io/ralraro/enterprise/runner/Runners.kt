/*
 * Declares the exit-code result, the duplicate-example mode and the runner interfaces through
 * which the backward-compatibility, contract-test, stub and validate commands are run.
 */
package io.ralraro.enterprise.runner

import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import application.validate.ValidateCommandOptions
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.RalraroContractTestRunner
import java.util.concurrent.Callable

/** The exit code of a command that a runner ran. */
data class ExitResult(val exitCode: Int) {
    companion object {
        fun fromExitCode(exitCode: Int): ExitResult = ExitResult(exitCode)
    }
}

/** Whether competing examples fail validation (strict) or only warn. */
data class DuplicateExampleDetectionCheck(private val strict: Boolean = true) {
    /**
     * true is the default and means strict; false means duplicates only warn.
     */
    fun mode(): Boolean = strict
}

interface CommandRunner {
    fun runBackwardCompatibilityCheck(options: BackwardCompatibilityCheckOptions): ExitResult
}

interface ContractTestCommandRunner {
    fun runTestCommand(arguments: List<String>): ExitResult
    fun getTestRunner(): RalraroContractTestRunner
}

interface StubCommandRunner {
    fun toCallable(arguments: List<String>): Callable<Int>
    fun getMockRunner(): RalraroMockRunner
}

interface ValidateCommandRunner {
    /**
     * The duplicate-detection mode is passed with the options, so each run can choose strict or
     * warn-only checking.
     */
    fun runValidateCommand(options: ValidateCommandOptions, duplicateExampleDetectionCheck: DuplicateExampleDetectionCheck): ExitResult
}
