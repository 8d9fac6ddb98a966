/*
 * Rejects a scenario whose method is not one of seven uppercase HTTP verbs, matched
 * case-sensitively, returning a message that lists them, else null.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.Scenario

class HttpMethodCheck : ScenarioCheck {
    private val allowedMethods = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")

    override fun check(scenario: Scenario): String? {
        if (scenario.method !in allowedMethods) {
            return "Invalid HTTP method ${scenario.method} in path ${scenario.path}. Supported methods are: ${allowedMethods.joinToString(", ")}"
        }
        return null
    }
}
