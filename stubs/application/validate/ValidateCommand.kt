// Stand-in for the core CLI: `validate` checks a spec's examples against it.
package application.validate

import application.StubLoaderEngine
import io.ralraro.core.Result
import io.ralraro.core.lifecycle.ExamplesUsedFor
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.exitIfAnyDoNotExist
import io.ralraro.enterprise.runner.DuplicateExampleDetectionCheck
import io.ralraro.enterprise.runner.ValidateCommandRunner
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

class ValidateCommandOptions {
    @CommandLine.Option(names = ["--spec-file"], description = ["The spec file"])
    var specFile: File? = null

    @CommandLine.Option(names = ["--examples-dir"], description = ["The examples directory"])
    var examplesDir: File? = null

    @CommandLine.Option(names = ["--lenient"], description = ["Only warn about competing examples"])
    var lenient: Boolean = false
}

/** Validates each example file against the spec, then runs the hooks registered for loaded examples. */
fun validateExamples(specFile: File, examplesDir: File?): Int {
    exitIfAnyDoNotExist("The following specifications do not exist", listOf(specFile.path))
    val dir = examplesDir ?: File(specFile.absoluteFile.parentFile, "${specFile.nameWithoutExtension}_examples")
    val feature = io.ralraro.core.parseContractFileToFeature(specFile)
    val files = dir.listFiles { f -> f.extension == "json" }.orEmpty().sortedBy { it.name }
    var failed = false
    val stubs = files.mapNotNull { file ->
        val stub = runCatching { io.ralraro.mock.ScenarioStub.readFromFile(file) }.getOrElse {
            println("${file.name}: ${it.message}"); failed = true; return@mapNotNull null
        }
        val result = feature.matchResult(stub.request, stub.response)
        if (result is Result.Failure) { println("${file.name} is invalid:\n${result.reportString()}"); failed = true; null }
        else { println("${file.name} is valid"); stub }
    }
    val hookResults = LifecycleHooks.afterLoadingStaticExamples.all().map { it.call(ExamplesUsedFor.Validation, listOf(feature to stubs)) }
    return if (failed || hookResults.any { !it.isSuccess() }) 1 else 0
}

@CommandLine.Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate a spec's examples"])
class ValidateCommand(
    @field:CommandLine.Mixin val options: ValidateCommandOptions = ValidateCommandOptions(),
    private val runner: ValidateCommandRunner? = null
) : Callable<Int> {
    override fun call(): Int = runner?.runValidateCommand(options, DuplicateExampleDetectionCheck(!options.lenient))?.exitCode
        ?: validateExamples(options.specFile ?: io.ralraro.core.utilities.exitWithMessage("Missing required option: '--spec-file'"), options.examplesDir)
}
