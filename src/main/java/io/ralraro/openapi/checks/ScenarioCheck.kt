/*
 * One-method check on a Scenario returning an error message, or null when it passes.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.Scenario

fun interface ScenarioCheck {
    fun check(scenario: Scenario): String?
}
