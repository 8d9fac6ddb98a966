/*
 * Repairs an example file in place against a parsed contract. fixExample parses the contract and
 * returns at once when the example already validates. Otherwise it calls fixFromExample, and any
 * thrown error becomes a response carrying its cause message. fixFromExample picks a repair by how
 * the file reads: as a request/response example, as a schema example when that read fails, or as
 * raw JSON when it throws. Each path records a license use just before it rewrites the file, and
 * never when it skips.
 */
package io.ralraro.openapi.examples3

import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.server.FixExampleResponse
import io.ralraro.core.examples.server.SchemaExample
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.FuzzyExampleJsonValidator
import io.ralraro.mock.ScenarioStub
import io.ralraro.mock.mockFromJSON
import io.ralraro.openapi.example.server.request.FixExampleRequest
import java.io.File

class ExampleFixer(
    private val exampleValidationModule: ExampleValidationModule,
    private val flagsBased: Boolean = false
) {
    fun fixExample(file: File, request: FixExampleRequest): FixExampleResponse {
        try {
            val feature = parseContractFileToFeature(file, flagsBased = flagsBased)

            // A valid example is left untouched, and nothing is written.
            if (exampleValidationModule.validateExample(
                    feature, request.exampleFile
                ).isSuccess()
            ) {
                return FixExampleResponse(request.exampleFile)
            }

            // The returned FixExampleResult is not used here, so SKIPPED and SUCCEDED both give
            // the same response.
            fixFromExample(feature, request.exampleFile)

            return FixExampleResponse(request.exampleFile)
        } catch (e: Throwable) {
            // Catches Throwable, so errors such as "No scenario found" or a non-object JSON file
            // also end up here as a message.
            return FixExampleResponse(request.exampleFile, exceptionCauseMessage(e))
        }
    }
    fun fixFromExample(feature: Feature, file: File): FixExampleResult {
        return when (val exampleFromFile = ExampleFromFile.fromFile(file)) {
            is HasValue -> {
                fixMatchingExample(file, feature, exampleFromFile.value)
            }

            is HasFailure -> {
                fixSchemaExampleIfInvalid(feature, file)
            }

            is HasException -> fixJsonExample(file)
        }
    }

    /**
     * Used when reading the file as an example threw. The content must be a JSON object, or a
     * ClassCastException names both types. FuzzyExampleJsonValidator.fix reshapes the object,
     * mockFromJSON builds a stub, and empty bodies are normalized before the result overwrites the
     * same file.
     */
    private fun fixJsonExample(file: File): FixExampleResult {
        val example = readValue(file)
        if (example !is JSONObjectValue) {
            throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${example::class.simpleName}")
        }

        val fixedMock = mockFromJSON(FuzzyExampleJsonValidator.fix(example).jsonObject).normalizeEmptyBodies()

        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
        file.writeText(fixedMock.toJSON().toStringLiteral())

        return FixExampleResult(FixExampleStatus.SUCCEDED, file.name)
    }

    /**
     * A schema example is only rewritten when schema validation fails; a Result.Success yields
     * SKIPPED.
     */
    private fun fixSchemaExampleIfInvalid(feature: Feature, file: File): FixExampleResult {
        val result = exampleValidationModule.validateSchemaExample(feature, file)
        if (result is Result.Success) {
            return FixExampleResult(FixExampleStatus.SKIPPED, file.name)
        }

        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
        writeFixedSchemaExample(file, feature)
        return FixExampleResult(FixExampleStatus.SUCCEDED, file.name)
    }

    private fun fixMatchingExample(
        file: File,
        feature: Feature,
        example: ExampleFromFile
    ): FixExampleResult {
        // The scenario lookup runs before validation, so an example matching no scenario throws
        // even if it would otherwise be valid.
        val scenario =
            feature.identifierMatchingScenario(example.request, example.response)
                ?: throw Exception("No scenario found for example: '${file.name}'")
        if (exampleValidationModule.validateExample(feature, file) is Result.Success) {
            return FixExampleResult(FixExampleStatus.SKIPPED, file.name)
        }
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_FIXED, listOf(RalraroProtocol.HTTP), emptySet())
        fixRequestResponse(file, scenario, feature)
        return FixExampleResult(status = FixExampleStatus.SUCCEDED, exampleFileName = file.name)
    }

    private fun fixRequestResponse(
        file: File,
        scenario: Scenario,
        feature: Feature
    ) {
        // Re-reads the file as a ScenarioStub, which keeps the partial-example form that
        // fixRequestResponse needs.
        val example = ScenarioStub.readFromFile(file)

        // Partial examples pass their partial request and the isPartial flag, so the scenario can
        // fix them without requiring a full request.
        val (request, response) = scenario.fixRequestResponse(example.requestElsePartialRequest(), example.response(), feature.flagsBased, example.isPartial())

        // Only 2xx scenarios take the fixed request; others keep the original one
        val fixedExample =
            example.updateRequest(if (scenario.isA2xxScenario()) request else example.request).updateResponse(response)

        file.writeText(fixedExample.toJSON().toStringLiteral())
    }

    /**
     * The file is read again as a SchemaExample, and its discriminator and schema names guide
     * fixSchemaFlagBased. The fixed value is written back to the example's own file.
     */
    private fun writeFixedSchemaExample(file: File, feature: Feature) {
        val example = (SchemaExample.fromFile(file).value as SchemaExample)
        val fixedExampleContent = feature.fixSchemaFlagBased(example.discriminatorBasedOn,example.schemaBasedOn,example.value)
        example.file.writeText(fixedExampleContent.toStringLiteral())
    }
}
