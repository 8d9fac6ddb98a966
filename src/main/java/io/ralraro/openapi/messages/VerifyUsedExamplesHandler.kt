/*
 * Answers requests to the verify path with how many recorded test results used each requested
 * example id, as a JSON object. The request needs exactly one query parameter, named exampleIds,
 * holding at least one non-blank comma-separated id; otherwise it returns 400. It returns null for
 * any other path.
 */
package io.ralraro.openapi.messages

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.test.TestResultRecord

class VerifyUsedExamplesHandler(
    private val recordsProvider: () -> List<TestResultRecord>
) : RequestHandler {
    override val name: String = "Verify Used Examples Handler"
    private val exampleIdsKey = "exampleIds"

    override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
        // Exact string match, so a trailing slash or other suffix does not match.
        if (httpRequest.path != "/_ralraro/verify") return null

        val queryParams = httpRequest.queryParams.asMap()
        // Checked before the name, so extra parameters are rejected even when exampleIds is
        // present.
        if (queryParams.size != 1) {
            return HttpStubResponse(HttpResponse(400, "Expected exactly one query parameter named '$exampleIdsKey' but got ${queryParams.size}"), contractPath = true)
        }

        if (!queryParams.containsKey(exampleIdsKey)) {
            // Size is exactly 1 here, so keys.single() has one key to return.
            return HttpStubResponse(HttpResponse(400, "Expected query parameter named '$exampleIdsKey' but got '${queryParams.keys.single()}'"), contractPath = true)
        }

        // Example: "a, b,,a" becomes the set {a, b}, with blanks removed and duplicates collapsed.
        val requestedExampleIds = queryParams[exampleIdsKey].orEmpty()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        if (requestedExampleIds.isEmpty()) {
            return HttpStubResponse(HttpResponse(400, "Expected query parameter named '$exampleIdsKey' to have at least one non-blank value"), contractPath = true, )
        }

        // Records are fetched on each request, and records without an example id are skipped.
        val usedExampleIds = recordsProvider().mapNotNull { it.exampleId }
        val usedCountsByExampleId = usedExampleIds.groupingBy { it }.eachCount()
        // Example: requested {a, c} with used ids [a, a, b] gives {"a":2,"c":0}.
        val usageCounts = requestedExampleIds.associateWith { exampleId ->
            usedCountsByExampleId[exampleId] ?: 0
        }

        val jsonBody = ObjectMapper().writeValueAsString(usageCounts)
        return HttpStubResponse(HttpResponse(200, jsonBody, mapOf("Content-Type" to "application/json")), contractPath = true)
    }
}
