/*
 * Defines the openapi picocli command group with VirtualServiceCommand as its subcommand; run on
 * its own, it prints its usage to standard output and returns 0.
 */
package io.ralraro.openapi.a.a.a

import io.ralraro.openapi.checks.VirtualServiceCommand
import picocli.CommandLine
import java.util.concurrent.Callable

/** The OpenAPI command group: holds the commands of category "OpenAPI". */
@CommandLine.Command(
    name = "openapi",
    mixinStandardHelpOptions = true,
    description = ["OpenAPI commands"],
    subcommands = [VirtualServiceCommand::class]
)
class a : Callable<Int> {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    override fun call(): Int {
        spec.commandLine().usage(System.out)
        return 0
    }
}
