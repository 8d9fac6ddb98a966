/*
 * Asks the Insights server whether operations that failed the local backward compatibility check
 * are actually consumed, and turns the answer into a verdict. check collects the failing
 * operations, gates on the license, sends one request and maps the reply to UNKNOWN, PASSED or
 * FAILED together with the consumers found. failedVerdictAndMessage later reads that stored
 * verdict to decide the final outcome and its explanation, while the two log methods frame the
 * batch.
 */
package io.ralraro.openapi.backwardcompat

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand.ProcessedSpec
import application.backwardCompatibility.BackwardCompatibilityCheckHook
import application.backwardCompatibility.CompatibilityResult
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV1
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.api.client.BackwardCompatApi
import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointRequest
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse

class InsightsBackwardCompatibilityCheck : BackwardCompatibilityCheckHook {
    override fun check(
        backwardCompatibilityResult: Results,
        centralRepoUrl: String,
        specFilePath: String
    ): Pair<CompatibilityResult, List<OperationUsageResponse>> {
        val resolvedLicense = resolveLicense()
        // Only failures whose scenario carries an operation contribute, so a result that has
        // failures may still produce an empty list.
        val operationsWithFailure =
            backwardCompatibilityResult.results.filterIsInstance<Result.Failure>().mapNotNull { failure ->
                failure.scenario?.operation?.let { toEndpointRequest(it) }
            }

        // The server is consulted only for a non-trial LicenseV3 with at least one failing
        // operation; for example, a trial V3 license with three failures is not eligible.
        val isEligible = when {
            resolvedLicense !is LicenseV3 -> false
            operationsWithFailure.isEmpty() -> false
            resolvedLicense.licenseType == LicenseType.TRIAL -> false
            else -> true
        }

        // Ineligible checks return UNKNOWN with no consumers and make no network call.
        if (!isEligible) return CompatibilityResult.UNKNOWN to emptyList()

        // There is no catch, so an exception from the API call reaches the caller, while the
        // finally still prints the closing boundary.
        try {
            logger.boundary()

            logger.debug("Checking backward compatibility of $specFilePath with Ralraro Insights...")
            val request = ConsumerOfEndpointRequest(
                centralRepoUrl,
                specFilePath,
                operationsWithFailure
            )
            val response = BackwardCompatApi().checkCompatibility(request, resolvedLicense as LicenseV3)
            val breakingChanges = response?.filter { it.usedBy >= 0 }.orEmpty()
            // A null response gives UNKNOWN; otherwise an empty filtered list passes and a
            // non-empty one fails, carrying those entries as the consumers.
            return when {
                response == null -> CompatibilityResult.UNKNOWN to emptyList()
                breakingChanges.isEmpty() -> CompatibilityResult.PASSED to emptyList()
                else -> CompatibilityResult.FAILED to breakingChanges
            }
        } finally {
            logger.boundary()
        }
    }

    fun resolveLicense(): LicenseV1 {
        return LicenseResolver.license()
    }

    override fun failedVerdictAndMessage(
        processedSpec: ProcessedSpec, strictMode: Boolean
    ): Pair<CompatibilityResult, String> {
        // Only non-strict mode can turn a failure into a pass, and only when the stored hook
        // verdict is PASSED; an UNKNOWN verdict, such as one from a trial license, still yields
        // FAILED.
        val considerPassed = strictMode.not() && processedSpec.computedCompatibilityCheckHookResult.first == CompatibilityResult.PASSED
        return if (considerPassed) {
            CompatibilityResult.PASSED to "(COMPATIBLE) This spec contains breaking changes to the API (as listed above). However Ralraro Insights reports no usage on those APIs. Hence these breaking changes won't impact any consumers. Therefore, backward compatibility is considered PASSED."
        } else {
            CompatibilityResult.FAILED to "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). And Ralraro Insights confirms these APIs are being consumed. Hence these breaking changes will impact consumers. Therefore, backward compatibility is considered FAILED."
        }
    }

    override fun logStartedMessage(failedSpecs: List<ProcessedSpec>) {
        logger.log("Checking backward compatibility of ${failedSpecs.size} spec(s) with Ralraro Insights server. This may take a few moments...")
    }

    override fun logCompletedMessage() {
        logger.log("Completed backward compatibility check with Ralraro Insights server.")
    }
}
