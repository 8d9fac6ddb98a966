/*
 * Defines the picocli `transform` subcommand, which rewrites existing examples using
 * ExampleGenerator. Its settings come from the ExamplesOptions mixin. Only the mandatory-keys
 * option triggers a transformation, applied to the spec, overlay and examples directory; with no
 * transformation selected, the command just logs a prompt.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.tooling.engine.examples.operations.ExampleGenerator
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "transform",
    mixinStandardHelpOptions = true,
    description = ["Transform existing examples"]
)
class TransformCommand(@field:CommandLine.Mixin private val options: ExamplesOptions = ExamplesOptions()): Callable<Unit> {
    /**
     * Loaded once at construction and used to build the generator's example module.
     */
    private val ralraroConfig: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()
    private val generator by lazy { ExampleGenerator(ExampleModule(ralraroConfig), options.lenient) }

    fun execute() {
        // Configured before branching so that the transform respects --debug.
        RalraroOpenAPICommand.configureLogger(options.debug)

        when {
            // The only transformation offered here. Any other combination of options falls through
            // to the log message.
            options.allowOnlyMandatoryKeys -> generator.transform(
                options.specFile, options.overlayFile, options.examplesDir
            )

            else -> logger.log("Please choose one of the transformations from the available command-line parameters.")
        }
    }

    override fun call() {
        execute()
    }
}
