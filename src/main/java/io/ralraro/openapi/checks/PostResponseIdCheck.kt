/*
 * Checks that a successful (2xx) POST scenario's resolved response body, when it is a JSON object,
 * declares the identifier key that ResponseUtils picks for the scenario. Other methods, non-2xx
 * responses and non-object bodies pass with null, and a missing key yields a multi-line message.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.Scenario
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils

class PostResponseIdCheck : ScenarioCheck {
    override fun check(scenario: Scenario): String? {
        if (scenario.method != "POST" || !scenario.isA2xxScenario()) {
            return null
        }

        val responsePattern = scenario.resolvedResponseBodyPattern()
        val identifierKeyName = ResponseUtils.identifierKeyName(scenario)

        when(responsePattern) {
            is JSONObjectPattern -> {
                val requiredKeys = responsePattern.pattern.keys
                // An optional key is stored with a trailing "?", so for an identifier of id both
                // id and id? satisfy the check.
                val containsIDKey = requiredKeys.any { key -> key == identifierKeyName || key == "$identifierKeyName?" }

                if(!containsIDKey) {
                    return """
                    Operation: ${scenario.defaultAPIDescription}, must contain '${identifierKeyName}' key in the response for POST requests.
                    Note - You can specify a different identifier key in the OpenAPI spec using x-id-field extension property in the response body schema.
                    """.trimIndent()
                }
            }
            else -> {}
        }
        return null
    }
}
