/*
 * Pairs a Scenario with the ScenarioStub example generated for it.
 */
package io.ralraro.openapi.examples3

import io.ralraro.core.Scenario
import io.ralraro.mock.ScenarioStub

data class ScenarioGeneratedExample(
    val scenario: Scenario,
    val scenarioStub: ScenarioStub
)
