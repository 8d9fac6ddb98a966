/*
 * Runs the examples interactive server with settings from the shared FilterOptions mixin. call
 * validates the contract file, starts the server on a fixed host and port, and stores it in a
 * field. It then registers a JVM shutdown hook that reads that field and closes the server, and
 * blocks forever. The command therefore never returns normally: it ends either through JVM
 * shutdown, such as Ctrl+C, or through exitWithMessage after a failure.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.example.server.ExamplesInteractiveServer
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "interactive",
    mixinStandardHelpOptions = true,
    description = ["Run the example generation interactively"]
)
class InteractiveCommand(@field:CommandLine.Mixin private val options: FilterOptions = FilterOptions()) : Callable<Int> {
    var server: ExamplesInteractiveServer? = null

    override fun call(): Int {
        RalraroOpenAPICommand.configureLogger(options.isDebug)

        try {
            val contractFile = options.contractFile
            // The file is checked only when one was given. A null contract file goes to the server
            // unchanged.
            if (contractFile != null && !contractFile.exists()) {
                exitWithMessage("Could not find file ${contractFile.path}")
            }

            // Binds to all network interfaces. Host and port are fixed here, not taken from
            // options.
            val host = "0.0.0.0"
            val port = 9001

            server = ExamplesInteractiveServer(
                host,
                port,
                options.testBaseUrl,
                options.contractFile,
                options.filterName, options.filterNotName,
                options.filter,
                options.dictionary,
                options.allowOnlyMandatoryKeys,
                lenient = options.isLenient
            )
            // Registered after the server is assigned. The hook reads the field when it runs, not
            // when it is registered.
            registerShutdownHook()
            consoleLog(
                StringLog("Examples Interactive server is running on ${consolePrintableURL(host, port)}/_ralraro/examples. Ctrl + C to stop.")
            )
            // Keep the process alive until it is stopped; the shutdown hook closes the server
            while (true) {
                // Sleeps in 10-second slices. An interrupt raises InterruptedException, which is
                // an Exception, so it falls into the catch below and exits with a message.
                Thread.sleep(10_000L)
            }
        } catch (e: Exception) {
            logger.log(exceptionCauseMessage(e))
            // A null exception message becomes an empty exit message.
            exitWithMessage(e.message ?: "")
        }
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    println("Shutting down examples interactive server...")
                    server?.close()
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag on the hook thread instead of discarding it.
                    currentThread().interrupt()
                } catch (e: Throwable) {
                    // Any other failure while closing is only logged, so shutdown carries on.
                    logger.log(e)
                }
            }
        })
    }
}
