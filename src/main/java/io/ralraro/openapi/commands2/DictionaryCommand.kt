/*
 * Builds a dictionary file from a specification and its examples. First it picks a base
 * dictionary: the --base file, or else a sibling file named after the spec. It reads that file as
 * a JSON object, parses the spec into a feature, and lets ExampleDictionaryBuilder merge example values.
 * The result is written as JSON or YAML to --out or next to the spec. The companion object does
 * all the work and returns the written file, so it can be called without picocli; the command only
 * forwards its option fields.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.dictionary.ExampleDictionaryBuilder
import io.ralraro.openapi.util.toYaml
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "dictionary",
    mixinStandardHelpOptions = true,
    description = ["Generate Dictionary from external example files"]
)
/**
 * Returns Unit, not an exit code, so any exception from build propagates to the caller.
 */
class DictionaryCommand : Callable<Unit> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--examples-dir"],
        required = false,
        description = ["Examples directory path, defaults to directories resolved via ralraroConfig"],
    )
    private var examplesDir: File? = null

    @CommandLine.Option(
        names = ["--base"],
        required = false,
        description = ["Base dictionary"],
    )
    private var base: File? = null

    @CommandLine.Option(names = ["--out", "-o"], required = false, description = ["Output file path, defaults to <spec-file-name>_dictionary.yaml"])
    private var out: File? = null

    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var isLenient: Boolean = false

    @CommandLine.Option(
        names = ["--format"],
        description = ["Dictionary format, Options: yml, yaml, json, Default: yaml"],
        converter = [DictionaryFormatConverter::class],
    )
    var format: DictionaryFormat? = null

    private val ralraroConfig: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()

    fun generate() {
        // Resolves to the companion object, which is named DictionaryBuilder.
        DictionaryBuilder.build(specFile, ralraroConfig, isLenient, examplesDir, base, out, format)
    }

    override fun call(){
        generate()
    }

    /**
     * Named companion, so callers use DictionaryBuilder.build directly without creating a command.
     */
    companion object DictionaryBuilder {
        fun build(
            specFile: File,
            ralraroConfig: RalraroConfig,
            isLenient: Boolean = false,
            examplesDirPath: File? = null,
            base: File? = null,
            out: File? = null,
            format: DictionaryFormat? = null
        ): File {
            val exampleModule = ExampleModule(ralraroConfig)
            // An explicit --base always wins over the sibling lookup. When neither exists,
            // baseFile is null and the base map is empty.
            val baseFile = base ?: findDefaultDictionary(specFile)
            val baseDictionary = readBaseDictionary(baseFile)

            val feature = parseContractFileToFeature(specFile, lenient = isLenient)

            val buildDictionary = ExampleDictionaryBuilder(baseDictionary, exampleModule).buildDictionary(
                feature,
                examplesDirPath,
                specFile,
            )

            // An empty result is still written, as an empty object.
            if (buildDictionary.isEmpty()) {
                consoleLog("No new values created in dictionary")
            }

            // baseFile is passed so that its extension can choose the output format when neither
            // --out nor --format is given.
            return writeDictionary(specFile, JSONObjectValue(buildDictionary), out, format, baseFile)
        }

        private fun readBaseDictionary(file: File?): Map<String, Value> {
            // With no base file, the builder starts from an empty map.
            file ?: return emptyMap()
            // runCatching captures both read or parse errors and the non-object case below, so
            // both reach the same handler.
            val result = runCatching {
                logger.log("Reading base dictionary file from $file...")
                val json = file.readValue()
                // A dictionary must be a top-level object. A top-level array or scalar is
                // rejected.
                if (json !is JSONObjectValue) {
                    throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${json::class.simpleName}")
                }
                json.jsonObject
            }

            // Every failure is rethrown as a ContractException that carries the original message
            // and the file's canonical path.
            return result.fold(
                onSuccess = { it },
                onFailure = { exception ->
                    throw ContractException("Failed to read base dictionary file:\n${exception.message}", file.canonicalPath)
                }
            )
        }

        private fun findDefaultDictionary(specFile: File): File? {
            // Order decides ties. For api.yaml with both api_dictionary.yml and
            // api_dictionary.json present, the .yml file is chosen. The sequence is lazy, so
            // checking stops at the first file found.
            val suffixes = sequenceOf("_dictionary.yml", "_dictionary.yaml", "_dictionary.json")
            return suffixes
                .map { suffix ->
                    specFile.canonicalFile.resolveSibling(specFile.nameWithoutExtension + suffix)
                }.firstOrNull {
                    it.exists()
                }
        }

        private fun writeDictionary(
            specFile: File,
            jsonObjectValue: JSONObjectValue,
            out: File?,
            format: DictionaryFormat?,
            baseDictionaryFile: File?,
        ): File {
            val fileExt = out?.extension?.ifEmpty { null }
            val expectedExt = format?.value
            // The conflict is only logged. The --out extension takes precedence, as the next steps
            // show.
            if (fileExt != null && expectedExt != null && fileExt != expectedExt) {
                logger.log("Conflicting file extensions: $fileExt and $expectedExt, using $fileExt")
            }

            // Precedence is out, then format, then base, then "yaml". Example: no --out, --format
            // json, base x.yml gives "json".
            val ext = fileExt ?: format?.value ?: baseDictionaryFile?.extension ?: "yaml"
            // Matches enum names ignoring case. An --out ending in .txt gives "txt", which throws
            // IllegalArgumentException.
            val resolvedFormat = DictionaryFormatConverter().parseFormat(ext)

            // The default path sits beside the spec. With api.yaml and a found base
            // api_dictionary.yaml, the resolved format is yaml, so the base file itself is
            // overwritten.
            val outputFile = out ?: File(
                specFile.parentFile,
                "${specFile.nameWithoutExtension}_dictionary.${resolvedFormat.value}"
            )
            logger.log("Writing dictionary file to ${outputFile.canonicalPath}...")
            // Exhaustive over the enum, and YML and YAML produce identical text.
            val outputTxt = when (resolvedFormat) {
                DictionaryFormat.JSON -> jsonObjectValue.toStringLiteral()
                DictionaryFormat.YAML, DictionaryFormat.YML -> jsonObjectValue.toYaml()
            }
            outputFile.writeText(outputTxt)
            logger.log("Dictionary file written to ${outputFile.canonicalPath}")
            return outputFile
        }
    }

    /**
     * value is the file extension. parseFormat compares enum names, which match these values apart
     * from case.
     */
    enum class DictionaryFormat(val value: String) {
        YML("yml"),
        YAML("yaml"),
        JSON("json"),

    }

    /**
     * Picocli calls convert for --format. parseFormat is also reused by writeDictionary for
     * extensions.
     */
    class DictionaryFormatConverter : CommandLine.ITypeConverter<DictionaryFormat> {
        fun parseFormat(value: String): DictionaryFormat {
            return DictionaryFormat.entries.firstOrNull {
                it.name.equals(value, ignoreCase = true)
            } ?: throw IllegalArgumentException("Invalid value: $value. Expected one of: ${DictionaryFormat.entries.joinToString(", ")}")
        }

        override fun convert(value: String): DictionaryFormat {
            return parseFormat(value)
        }
    }
}
