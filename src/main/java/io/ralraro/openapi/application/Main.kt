/*
 * Builds the root command, adds its subcommands and exits with the command's exit code.
 */
package io.ralraro.openapi.application

import picocli.CommandLine
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val commandLine = CommandLine(RalraroOpenAPICommand())
    RalraroOpenapiSubcommands.configure(commandLine)
    exitProcess(commandLine.execute(*args))
}
