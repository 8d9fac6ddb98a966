/*
 * Defines the examples picocli command group with interactive, validate, import, transform and
 * dictionary subcommands, replacing the core group of the same name.
 */
package io.ralraro.openapi.a.a.b

import io.ralraro.openapi.commands2.DictionaryCommand
import io.ralraro.openapi.commands2.ImportCommand
import io.ralraro.openapi.commands2.InteractiveCommand
import io.ralraro.openapi.commands2.TransformCommand
import io.ralraro.openapi.commands2.ValidateCommand
import picocli.CommandLine
import java.util.concurrent.Callable

/** The `examples` command group, in place of the core one. */
@CommandLine.Command(
    name = "examples",
    mixinStandardHelpOptions = true,
    description = ["Generate, validate, import, transform and build dictionaries from examples"],
    subcommands = [InteractiveCommand::class, ValidateCommand::class, ImportCommand::class, TransformCommand::class, DictionaryCommand::class]
)
class d : Callable<Int> {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    /**
     * Picocli calls this only when no subcommand is named, so a bare examples prints help and
     * succeeds.
     */
    override fun call(): Int {
        spec.commandLine().usage(System.out)
        return 0
    }
}
