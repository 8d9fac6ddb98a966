/*
 * Snapshots a Scenario into an immutable ScenarioDetails through the fromScenario extension, which
 * calls the scenario's description methods once and stores the resulting strings. The overrides
 * then return those stored values rather than computing them again.
 */
package io.ralraro.openapi.details

import io.ralraro.core.Operation
import io.ralraro.core.Scenario
import io.ralraro.core.ScenarioDetailsForResult

data class ScenarioDetails(
    override val ignoreFailure: Boolean,
    override val method: String,
    override val name: String,
    override val path: String,
    override val status: Int,
    val testDescription: String,
    val requestContentType: String,
    val responseContentType: String,
    val operationDescription: String,
    val failureReportSubHeading: String,
) : ScenarioDetailsForResult {
    companion object {
        /**
         * A null request or response content type from the scenario falls back to
         * application/json, so neither stored field is ever null.
         */
        fun Scenario.fromScenario(): ScenarioDetails =
            ScenarioDetails(
                ignoreFailure = this.ignoreFailure,
                method = this.method,
                name = this.name,
                path = this.path,
                status = this.status,
                testDescription = this.testDescription(),
                requestContentType = this.requestContentType ?: "application/json",
                responseContentType = this.responseContentType ?: "application/json",
                operationDescription = this.operationDescription(),
                failureReportSubHeading = this.failureReportSubHeading(),
            )
    }

    /**
     * Returns the string captured when this object was built, not a value recomputed from the
     * scenario.
     */
    override fun testDescription(): String {
        return this.testDescription
    }

    override fun operationDescription(): String {
        return this.operationDescription
    }

    override fun failureReportSubHeading(): String {
        return this.failureReportSubHeading
    }

    // Delegates to the interface's default implementation.
    override fun getOperation(): Operation {
        return super.getOperation()
    }
}
