/*
 * Adapts picocli's TestCommand to the contract-test runner interface: it runs the command with a
 * caller's argument list and supplies ContractTestSuite as the test runner.
 */
package io.ralraro.openapi.commands

import application.TestCommand
import io.ralraro.enterprise.runner.ContractTestCommandRunner
import io.ralraro.enterprise.runner.ExitResult
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class ContractTestRunner : CommandRunnerSupport, ContractTestCommandRunner {
    fun commandLine(): CommandLine {
        return CommandLine(TestCommand())
    }

    override fun runTestCommand(arguments: List<String>): ExitResult {
        // With unmatched arguments allowed, picocli does not reject the whole list over flags
        // TestCommand doesn't declare.
        val exit = commandLine().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray())
        return ExitResult.fromExitCode(exit)
    }

    override fun getTestRunner(): RalraroContractTestRunner {
        return ContractTestSuite()
    }
}
