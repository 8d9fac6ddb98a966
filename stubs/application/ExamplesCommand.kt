// Stand-in for the core CLI: the core `examples` command and its `validate` part.
package application

import application.validate.validateExamples
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(name = "examples", mixinStandardHelpOptions = true, description = ["Work with a spec's examples"])
class ExamplesCommand : Callable<Int> {
    override fun call(): Int = 0

    class Validate : Callable<Int> {
        @CommandLine.Option(names = ["--spec-file"], description = ["The spec file"], required = true)
        var contractFile: File? = null

        @CommandLine.Option(names = ["--examples-dir"], description = ["The examples directory"])
        var examplesDir: File? = null

        override fun call(): Int = validateExamples(contractFile!!, examplesDir)
    }
}
