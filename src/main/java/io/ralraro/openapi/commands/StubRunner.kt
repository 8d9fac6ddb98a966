/*
 * Builds picocli StubCommand instances that carry two extra request handlers, one for verifying
 * used examples and one for retrieving messages. Both handlers are fed by the command's own CTRF
 * test records. commandLine, toCallable and getMockRunner each create a new command, so separate
 * calls get separate instances.
 */
package io.ralraro.openapi.commands

import application.StubCommand
import io.ralraro.enterprise.runner.StubCommandRunner
import io.ralraro.openapi.messages.RetrieveMessagesHandler
import io.ralraro.openapi.messages.VerifyUsedExamplesHandler
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.TestResultRecord
import picocli.CommandLine
import java.util.concurrent.Callable

class StubRunner : CommandRunnerSupport, StubCommandRunner {
    fun commandLine(): CommandLine {
        return CommandLine(createStubCommand())
    }

    override fun toCallable(arguments: List<String>): Callable<Int> {
        // Nothing is built or run until the Callable is called. Its result is picocli's exit code,
        // and unmatched arguments are tolerated.
        return Callable {
            val command = commandLine().setUnmatchedArgumentsAllowed(true)
            command.execute(*arguments.toTypedArray())
        }
    }

    override fun getMockRunner(): RalraroMockRunner {
        return createStubCommand()
    }

    fun createStubCommand(): StubCommand {
        val command = StubCommand()
        // The lambda calls back into this same command, so the handlers read its records when they
        // invoke it rather than a list fixed at construction.
        command.requestHandlers = createRequestHandlers { command.ctrfTestResultRecords() }
        return command
    }

    companion object {
        fun createRequestHandlers(ctrfTestResultRecords: () -> List<TestResultRecord>): List<RequestHandler> {
            return listOf(
                createVerifyUsedExamplesHandler(ctrfTestResultRecords),
                createRetrieveMessagesHandler(ctrfTestResultRecords)
            )
        }

        fun createVerifyUsedExamplesHandler(ctrfTestResultRecords: () -> List<TestResultRecord>): RequestHandler =
            VerifyUsedExamplesHandler(ctrfTestResultRecords)

        fun createRetrieveMessagesHandler(ctrfTestResultRecords: () -> List<TestResultRecord>): RequestHandler =
            RetrieveMessagesHandler(ctrfTestResultRecords)
    }
}
