/*
 * Assembles the command-line subcommand list for a CliConfigurer by putting two OpenAPI commands
 * ahead of the core subcommands, leaving out the core ExamplesCommand.
 */
package io.ralraro.openapi.application

import application.ExamplesCommand
import application.RalraroCoreSubcommands
import io.ralraro.license.core.cli.CliConfigurer
import io.ralraro.openapi.a.a.a.a as OpenapiCommand
import io.ralraro.openapi.a.a.b.d as OpenapiExamplesCommand
import picocli.CommandLine

object RalraroOpenapiSubcommands : CliConfigurer {
    /**
     * Each call creates new OpenapiCommand and OpenapiExamplesCommand instances.
     */
    override fun subcommands(): Array<Any> {
        // Own commands first, then the core subcommands except the core ExamplesCommand
        return (listOf(
            OpenapiCommand(), OpenapiExamplesCommand()
        ) + RalraroCoreSubcommands.subcommands().filterNot { it is ExamplesCommand }).toTypedArray()
    }

    /**
     * Only delegates to the CliConfigurer default and adds nothing of its own.
     */
    override fun configure(cmdLine: CommandLine) {
        super.configure(cmdLine)
    }
}
