/*
 * Adds a human-readable "description" entry to both the "http-request" and "http-response" objects
 * of an example JSON value. buildExample chooses the wording from the scenario's status: 400 gives
 * a generic bad-request text, and any other status gives text built from the request's HTTP method
 * and path. That text includes a condition clause drawn from whichever discriminator metadata has
 * a non-empty value. The request text may also end with a mutation summary taken from the
 * scenario's value details.
 */
package io.ralraro.openapi.examples2

import io.ralraro.core.Scenario
import io.ralraro.core.discriminator.DiscriminatorMetadata
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

private const val DESCRIPTION = "description"

/**
 * The example value must hold "http-request" and "http-response" objects; discriminatorMetadata is
 * preferred over defaultMetadata whenever its value is non-empty.
 */
class ExampleGenerator(
    private val exampleValue: JSONObjectValue,
    private val discriminatorMetadata: DiscriminatorMetadata,
    private val defaultMetadata: DiscriminatorMetadata,
    private val scenario: HasValue<Scenario>
) {

    fun buildExample(): JSONObjectValue {
        val exampleMap = exampleValue.jsonObject

        // Both entries must exist and be JSON objects, otherwise the non-null assertion or the
        // cast throws.
        val httpRequest = exampleMap["http-request"]!! as JSONObjectValue
        val httpResponse = exampleMap["http-response"]!! as JSONObjectValue

        // This local shadows the property, so later calls pass this.scenario to reach the HasValue
        // wrapper and its value details.
        val scenario = scenario.value

        val requestDescription = if (scenario.status == 400) {
            badRequestDescription(httpRequest.jsonObject, mutationSummary(this.scenario))
        } else {
            requestDescription(httpRequest.jsonObject, mutationSummary(this.scenario))
        }

        // Both branches read method and path from the request object, not the response.
        val responseDescription = if (scenario.status == 400) {
            badResponseDescription(httpRequest.jsonObject)
        } else {
            responseDescription(httpRequest.jsonObject)
        }

        val descriptionMetadata = mapOf(DESCRIPTION to requestDescription.toStringValue())
        val responseDescriptionMetadata = mapOf(DESCRIPTION to responseDescription.toStringValue())

        val descriptions = mapOf(
            "http-request" to (httpRequest.copy(httpRequest.jsonObject + descriptionMetadata)),
            "http-response" to (httpResponse.copy(httpResponse.jsonObject + responseDescriptionMetadata))
        )

        // Drops the original request and response entries and adds the described copies, keeping
        // every other key.
        return exampleValue.copy(exampleMap.filterKeys { it != "http-request" && it != "http-response" } + descriptions)
    }

    private fun selectMetadata(): DiscriminatorMetadata {
        val shouldUseDiscriminatorMetadata = discriminatorMetadata.discriminatorValue.isNotEmpty()
        return if (shouldUseDiscriminatorMetadata) discriminatorMetadata else defaultMetadata
    }

    private fun badRequestDescription(jsonObject: Map<String, Value>, mutationSummary: String?) =
        "This is an example of a bad request for " +
                "${jsonObject["method"]?.toStringLiteral()} " +
                "${jsonObject["path"]?.toStringLiteral()} endpoint" +
                if (mutationSummary == null) ""
                else " | Mutation: $mutationSummary"

    private fun badResponseDescription(jsonObject: Map<String, Value>) =
        "This is an example of a response for a bad request sent to " +
                "${jsonObject["method"]?.toStringLiteral()} " +
                "${jsonObject["path"]?.toStringLiteral()} endpoint"

    private fun requestDescription(jsonObject: Map<String, Value>, mutationSummary: String?): String {
        // Destructures the selected metadata into its first two components, the discriminator name
        // and value.
        val (discriminatorName, discriminatorValue) = selectMetadata()

        val method = jsonObject["method"]?.toStringLiteral()
        val path = jsonObject["path"]?.toStringLiteral()
        val condition = conditionDescription(discriminatorName, discriminatorValue)

        val normal = when (method) {
            "GET" -> {
                // Counts non-empty path segments: "/pets" gives one, so the list text;
                // "/pets/{id}" gives two, so the specific-entity text; a null path gives zero and
                // also falls to the specific-entity text.
                val split = path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList()
                if (split.size == 1) {
                    "This is an example of a request to retrieve a list of entities at the $path endpoint"
                }
                else {
                    "This is an example of a request to retrieve a specific entity at the $path endpoint"
                }
            }

            "PUT" -> "This is an example of a request to update an existing entity at the $path endpoint $condition"

            "POST" -> "This is an example of a request to create a new entity at the $path endpoint $condition"

            "PATCH" -> "This is an example of a request to partially update an existing entity at the $path endpoint $condition"

            "DELETE" -> "This is an example of a request to delete an entity at the $path endpoint"

            else -> "Unknown HTTP method: $method"
        }

        // The suffix is added to every method's text, including the unknown-method fallback.
        return normal + if(mutationSummary == null) "" else " | Mutation: $mutationSummary"
    }

    private fun responseDescription(jsonObject: Map<String, Value>): String {
        val (discriminatorName, discriminatorValue) = selectMetadata()

        val method = jsonObject["method"]?.toStringLiteral()
        val path = jsonObject["path"]?.toStringLiteral()
        val condition = conditionDescription(discriminatorName, discriminatorValue)

        return when (method) {
            "GET" -> "This is an example of a response $condition"

            "PUT" -> "This is an example of a response after updating an existing entity at the $path endpoint $condition"

            "POST" -> "This is an example of a response after creating a new entity at the $path endpoint $condition"

            "PATCH" -> "This is an example of a response $condition after it has been modified using PATCH"

            "DELETE" -> "This is an example of a response confirming deletion of an entity at the $path endpoint"

            else -> "Unknown HTTP method: $method"
        }
    }

    /**
     * The clause appears only when both name and value are non-empty; otherwise an empty string is
     * spliced into the sentence.
     */
    private fun conditionDescription(discriminatorName: String, discriminatorValue: String): String {
        return if (discriminatorName.isNotEmpty() && discriminatorValue.isNotEmpty()) {
            "when the entity has $discriminatorName value as $discriminatorValue"
        } else {
            ""
        }
    }

    private fun String.toStringValue() = StringValue(this)

    private fun mutationSummary(hasValue: HasValue<Scenario>): String? {
        // No value details at all yields null, so no mutation suffix is added.
        if(hasValue.valueDetails.isEmpty())
            return null

        // Keeps only details with messages and renders each one; for example, breadcrumbs
        // body.name with messages a and b give "[body.name (a,b)]". If none have messages, the
        // result is an empty string, which still adds the suffix.
        return hasValue.valueDetails
            .filter { it.messages.isNotEmpty() }
            .joinToString(", ") {
                "[${it.breadCrumbs} (${it.messages.joinToString(",")})]"
            }
    }
}
