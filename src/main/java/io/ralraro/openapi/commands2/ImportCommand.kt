/*
 * Defines the picocli `import` subcommand, which folds external example files into a specification
 * file. It builds an example module and a validation module from the Ralraro config and passes
 * them, with the spec file, the optional examples directory and the leniency flag, to
 * ExampleFileUpdater. The exit code is 0 on success and 1 on any exception, after the cause is
 * logged.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.examples.ExampleFileUpdater
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "import",
    mixinStandardHelpOptions = true,
    description = ["Import the external examples into a new contract file"]
)
class ImportCommand: Callable<Int> {

    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    private lateinit var specFile: File

    @CommandLine.Option(names = ["--examples-dir", "--examples"], required = false, description = ["Examples directory"])
    private var examplesDir: File? = null

    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    private var debug: Boolean = false

    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var isLenient: Boolean = false

    /**
     * Loaded once when the command object is built, before picocli fills in the options, and
     * shared by both modules created in call.
     */
    private val ralraroConfig: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()

    override fun call(): Int {
        // Runs first so that every later log line respects --debug.
        RalraroOpenAPICommand.configureLogger(debug)

        val exampleModule = ExampleModule(ralraroConfig)
        val validationModule = ExampleValidationModule(isLenient, ralraroConfig)

        return try {
            val exampleFileUpdater = ExampleFileUpdater(specFile, exampleModule, validationModule, isLenient)
            // A null examplesDir is passed through unchanged when --examples-dir is omitted.
            exampleFileUpdater.updateExamples(examplesDir, true)
            0
        } catch (e: Exception) {
            // Any Exception, including one from building the updater, ends here. The spec's name
            // is logged without its extension, so for orders.yaml the message names "orders".
            logger.log("Failed while importing the external examples for ${specFile.nameWithoutExtension}:\n${exceptionCauseMessage(e)}")
            1
        }
    }
}
