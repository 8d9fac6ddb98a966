// Stand-in for the core library: loading example files for a spec and validating them against it.
package io.ralraro.core.examples.module

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import java.io.File

class ExampleModule(val ralraroConfig: io.ralraro.core.RalraroConfig = io.ralraro.core.RalraroConfig()) {
    /** The directory of a spec's examples: `<spec name>_examples` beside the spec. */
    fun getFirstExampleDir(specFile: File): File =
        File(specFile.absoluteFile.parentFile, "${specFile.nameWithoutExtension}_examples")

    fun getExamplesFromDir(dir: File, ignoreFailure: Boolean = true): List<ExampleFromFile> =
        dir.listFiles { f -> f.isFile && f.extension == "json" }.orEmpty().sortedBy { it.name }.mapNotNull { file ->
            runCatching { ExampleFromFile(file) }.getOrElse {
                if (!ignoreFailure) throw ContractException("Could not read example ${file.path}: ${it.message}")
                null
            }
        }

    fun getExamplesFor(specFile: File, ignoreFailure: Boolean = true): List<ExampleFromFile> =
        getFirstExampleDir(specFile).takeIf { it.isDirectory }?.let { getExamplesFromDir(it, ignoreFailure) }.orEmpty()

    /** The examples that belong to the scenario, each with its match result. */
    fun getExistingExampleFiles(feature: Feature, scenario: Scenario, examples: List<ExampleFromFile>): List<Pair<ExampleFromFile, Result>> =
        examples.map { it to scenario.matches(it.requestElsePartialRequest(), it.response()) }.filter { it.second.isSuccess() }
}

data class ValidationResults(val exampleValidationResults: Map<String, Result>, val schemaValidationResult: Result = Result.Success()) {
    val success: Boolean get() = exampleValidationResults.values.all { it.isSuccess() } && schemaValidationResult.isSuccess()
}

class ExampleValidationModule(val lenient: Boolean = false, val ralraroConfig: io.ralraro.core.RalraroConfig = io.ralraro.core.RalraroConfig()) {
    fun validateExample(feature: Feature, exampleFile: File): Result = runCatching {
        val example = ExampleFromFile(exampleFile)
        feature.matchResult(example.requestElsePartialRequest(), example.response())
    }.getOrElse { Result.Failure(it.message ?: "Could not read ${exampleFile.path}") }

    fun validateExamples(feature: Feature, exampleFiles: List<File>): ValidationResults =
        ValidationResults(exampleFiles.associate { it.path to validateExample(feature, it) })

    /** A schema example names its schema in `schemaBasedOn` and holds the value in `value`. */
    fun validateSchemaExample(feature: Feature, exampleFile: File): Result = runCatching {
        val example = io.ralraro.core.examples.server.SchemaExample.fromFile(exampleFile).value
        val resolver = feature.scenarios.firstOrNull()?.resolver ?: io.ralraro.core.Resolver()
        resolver.getPattern("(${example.schemaBasedOn})").matches(example.value, resolver)
    }.getOrElse { Result.Failure(it.message ?: "Could not read ${exampleFile.path}") }
}

/** A dictionary file as `examples dictionary` writes it: schema -> key -> values, and PARAMETERS -> QUERY/PATH/HEADER -> name -> values. */
fun readDictionary(file: File): Map<String, Map<String, List<io.ralraro.core.value.Value>>> =
    io.ralraro.core.utilities.yamlMapper.readValue(file, Map::class.java).entries.flatMap { (group, keys) ->
        if (group == "PARAMETERS") (keys as Map<*, *>).map { (location, names) -> "PARAMETERS.$location" to names as Map<*, *> }
        else listOf(group.toString() to keys as Map<*, *>)
    }.toMap().mapValues { (_, keys) -> keys.entries.associate { (key, values) -> key.toString() to (values as List<*>).map { io.ralraro.core.value.toValue(it) } } }

data class GenerationOptions(val allowOnlyMandatoryKeys: Boolean = false, val dictionaryFile: File? = null)

/** Generates example files for a spec's operations into its examples directory. */
class ExampleGenerationModule(private val exampleModule: ExampleModule = ExampleModule()) {
    fun generateExamples(
        specFile: File, method: String, path: String, responseStatusCode: Int, requestContentType: String?,
        responseContentType: String?, bulkMode: Boolean, options: GenerationOptions
    ): List<File> {
        val feature = io.ralraro.core.parseContractFileToFeature(specFile)
        val scenarios = feature.scenarios.filter {
            bulkMode || (it.method.equals(method, true) && it.path == path && it.status == responseStatusCode)
        }
        val dir = exampleModule.getFirstExampleDir(specFile).apply { mkdirs() }
        val dictionary = options.dictionaryFile?.let(::readDictionary).orEmpty()
        return scenarios.map { scenario ->
            val resolver = scenario.resolver.copy(jsonObjectResolver = io.ralraro.core.JSONObjectResolver(!options.allowOnlyMandatoryKeys), dictionary = dictionary)
            val stub = io.ralraro.mock.ScenarioStub(scenario.httpRequestPattern.generate(resolver), scenario.httpResponsePattern.generateResponse(resolver))
            val name = "${scenario.path.trim('/').replace(Regex("[^A-Za-z0-9]+"), "_")}_${scenario.method}_${scenario.status}.json"
            File(dir, name).apply { writeText(stub.toJSON().toStringLiteral()) }
        }
    }

    fun generateSchemaBasedExamples(specFile: File, path: String, method: String): List<File> =
        generateExamples(specFile, method, path, 200, null, null, false, GenerationOptions())
}
