/*
 * Merges example files into an OpenAPI spec file in place. The spec is parsed into a feature, then
 * examples are loaded and validated. Each scenario's matching examples are fed through an
 * ExampleUpdateCallback that collects parameter and body values, and the callback's content then
 * overwrites the spec file. Validation either passes all examples, drops identifier-mismatch
 * failures in lenient mode, or logs the failures and throws. For each example, request parts are
 * recorded before response parts, and within each part parameters come before the body.
 */
package io.ralraro.openapi.examples

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.FailureReason
import io.ralraro.core.Feature
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.module.ValidationResults
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import java.io.File

/**
 * strictParsing governs only spec parsing; the strict flag of updateExamples separately governs
 * example filtering.
 */
class ExampleFileUpdater(
    private val specFile: File,
    private val exampleModule: ExampleModule,
    private val validationModule: ExampleValidationModule,
    private val strictParsing: Boolean = false
) {
    fun updateExamples(examplesDir: File? = null, strict: Boolean = false): File {
        val feature = parseContractFileToFeature(specFile, strictMode = strictParsing)
        val rawExamples = loadExamples(specFile, examplesDir)
        val exampleFiles = filterValidExamples(feature, rawExamples, strict)
        // The editor is the callback that accumulates every import; its content is read only after
        // all scenarios are processed.
        val emitter = OpenApiDocumentEditor(specFile)
        feature.scenarios.forEach { scenario ->
            getExistingExamples(scenario, feature, exampleFiles).forEach { example ->
                scenario.importExample(example, emitter)
            }
        }

        logger.log("Updating ${specFile.name} with ${exampleFiles.size} example(s)")
        // Overwrites the spec file in place with the edited document.
        specFile.writeText(emitter.getContent())
        logger.log("Updating openAPI write to ${specFile.canonicalPath}")
        return specFile
    }

    private fun filterValidExamples(
        feature: Feature,
        examples: List<ExampleFromFile>,
        strict: Boolean
    ): List<ExampleFromFile> {
        val validationOutcome = validationModule.validateExamples(feature, examples.map { it.file })
        if (validationOutcome.success) return examples

        // In strict mode this set is empty, so any failure leads to the exception below.
        val mismatchedIds = collectIdentifierMismatches(validationOutcome, strict)
        // This rebuilds the results without the mismatch entries; if only those failed, their
        // examples are dropped by file path and the rest are imported, so three examples with one
        // identifier mismatch yield two.
        if (validationOutcome.withoutFailures(mismatchedIds).success) {
            // Relies on the validation result keys being the example file paths.
            return examples.filterNot { it.file.path in mismatchedIds }
        }

        logFailures(validationOutcome)
        throw ContractException(
            "Examples specified in the directories are invalid, please fix the examples before inlining"
        )
    }

    // Keys of examples that failed with an identifier mismatch; collected only in lenient mode
    private fun collectIdentifierMismatches(
        outcome: ValidationResults,
        strict: Boolean
    ): Set<String> = if (strict) emptySet() else
        outcome.exampleValidationResults
            .filterValues { it is Result.Failure && it.hasReason(FailureReason.IdentifierMismatch) }
            .keys

    private fun ValidationResults.withoutFailures(keys: Set<String>) =
        ValidationResults(exampleValidationResults - keys, Result.Success())

    private fun logFailures(outcome: ValidationResults) {
        outcome.exampleValidationResults
            .filterValues { !it.isSuccess() }
            .forEach {
                // Each failure report is prefixed with its example key as a breadcrumb.
                logger.log(it.value.breadCrumb(it.key).reportString())
            }
    }

    fun Scenario.importExample(example: ExampleFromFile, callback: ExampleUpdateCallback) {
        logger.log("Importing ${example.file.name} into $apiIdentifier")
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.EXAMPLES_IMPORTED,
            listOf(RalraroProtocol.HTTP),
            emptySet()
        )
        // The sanitized test name is the key under which every parameter and body of this example
        // is recorded.
        val exampleKey = example.testName.sanitize()
        // Parts are visited in declaration order, so request values are recorded before response
        // values.
        for (part in ExamplePart.entries) {
            logger.debug("Processing ${example.testName} for ${part.name}")
            val params = collectParams(example, this, part)
            params.forEach { param ->
                callback.recordParamValue(this, exampleKey, param, part)
            }

            // No body is recorded when the pattern expects none or the example carries the
            // emptyString instance.
            val body = getBodyValue(example, part, this) ?: continue
            callback.recordBodyValue(this, part, exampleKey, body)
        }
    }

    private fun getBodyValue(
        example: ExampleFromFile,
        part: ExamplePart,
        scenario: Scenario
    ): Value? = when (part) {
        ExamplePart.REQUEST -> scenario.httpRequestPattern.body.bodyOrNull(example.requestBody)
        ExamplePart.RESPONSE -> scenario.httpResponsePattern.body.bodyOrNull(example.responseBody)
    }

    /**
     * The emptyString check is by reference, so only that shared instance counts as absent.
     */
    private fun Pattern.bodyOrNull(value: Value): Value? = when {
        this is NoBodyPattern -> null
        value === emptyString -> null
        else -> value
    }

    private fun collectParams(
        example: ExampleFromFile,
        scenario: Scenario,
        part: ExamplePart
    ): List<Param> = when (part) {
        // Request parameters are concatenated as path, then query, then headers.
        ExamplePart.REQUEST -> collectPathParams(example, scenario) +
            collectQueryParams(example, scenario) +
            collectRequestHeaders(example, scenario)
        ExamplePart.RESPONSE -> collectResponseHeaders(example, scenario)
    }

    private fun collectPathParams(example: ExampleFromFile, scenario: Scenario): List<Param> {
        // Yields no path parameters when the example has no path or the scenario has no path
        // pattern.
        val path = example.request.path ?: return emptyList()
        return scenario.httpRequestPattern.httpPathPattern?.extractPathParams(path, scenario.resolver)
            ?.map { Param.factory.fromEntry(ParamLocation.PATH, it) }.orEmpty()
    }

    private fun collectRequestHeaders(example: ExampleFromFile, scenario: Scenario): List<Param> =
        parseValues(
            example.request.headers.mapValues { StringValue(it.value) },
            scenario.httpRequestPattern.headersPattern.pattern,
            scenario.resolver
        ).map { Param.factory.fromEntry(ParamLocation.HEADER, it) }

    private fun collectResponseHeaders(example: ExampleFromFile, scenario: Scenario): List<Param> =
        parseValues(
            example.response.headers.mapValues { StringValue(it.value) },
            scenario.httpResponsePattern.headersPattern.pattern,
            scenario.resolver
        ).map { Param.factory.fromEntry(ParamLocation.HEADER, it) }

    private fun collectQueryParams(example: ExampleFromFile, scenario: Scenario): List<Param> =
        parseValues(
            example.request.queryParams.asValueMap(),
            scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns,
            scenario.resolver
        ).map { Param.factory.fromEntry(ParamLocation.QUERY, it) }

    /**
     * Driven by the pattern keys, so example values with no matching pattern are dropped, and
     * patterns with no example value are skipped with a debug log.
     */
    private fun parseValues(
        values: Map<String, Value>,
        patterns: Map<String, Pattern>,
        resolver: Resolver
    ): Map<String, Value> = patterns.mapNotNull { (key, pattern) ->
        val withoutOptionality = withoutOptionality(key)
        val raw = values[withoutOptionality] ?: return@mapNotNull run {
            logger.debug("Value $withoutOptionality not found in example params")
            null
        }
        // A value the pattern cannot parse is kept as the raw example value instead of failing the
        // import.
        val resolved = runCatching {
            pattern.parse(raw.toStringLiteral(), resolver)
        }.getOrElse { raw }
        withoutOptionality to resolved
    }.toMap()

    private fun loadExamples(specFile: File, examplesDir: File? = null): List<ExampleFromFile> {
        // A given directory for which the module returns null falls back to the examples found for
        // the spec file.
        val loaded = examplesDir?.let {
            exampleModule.getExamplesFromDir(it) ?: exampleModule.getExamplesFor(specFile)
        } ?: exampleModule.getExamplesFor(specFile)
        logger.debug("Found ${loaded.size} example(s)")
        return loaded
    }

    /**
     * Keeps only the example files from the pairs the module reports as matching this scenario.
     */
    private fun getExistingExamples(
        scenario: Scenario,
        feature: Feature,
        examples: List<ExampleFromFile>
    ): List<ExampleFromFile> = exampleModule.getExistingExampleFiles(
        feature,
        scenario,
        examples
    ).map { it.first }

    // Replaces unsafe characters and collapses repeated replacement characters
    private fun String.sanitize(replacement: Char = '_'): String = replace(Regex("[^a-zA-Z0-9._-]")) {
        // For example, "get user/1 (ok)" becomes "get_user_1_ok_"; existing runs of the
        // replacement character are collapsed too.
        replacement.toString()
    }.replace(Regex("${replacement}+"), replacement.toString())
}
