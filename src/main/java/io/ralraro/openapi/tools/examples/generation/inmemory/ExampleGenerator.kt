package io.ralraro.openapi.tools.examples.generation.inmemory

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.mock.ScenarioStub

/** An example generated in memory for a scenario. */
data class GeneratedExample(val scenario: Scenario, val stub: ScenarioStub)

/** Generates one example per scenario of a feature, without writing files. */
class ExampleGenerator(private val exampleModule: ExampleModule) {
    fun generate(feature: Feature): List<GeneratedExample> = feature.scenarios.map { scenario ->
        GeneratedExample(scenario, ScenarioStub(scenario.generateHttpRequest(), scenario.generateHttpResponse()))
    }
}
