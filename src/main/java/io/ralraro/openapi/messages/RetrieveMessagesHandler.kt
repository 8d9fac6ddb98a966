/*
 * Serves GET /_ralraro/messages and returns null for any other request. Query parameters become
 * predicates, and a parse failure gives a 400. Each recorded request/response becomes an operator,
 * is kept only if every predicate matches, and is then serialized into a JSON array. Records that
 * fail to serialize are left out and counted in a header. Any other exception becomes a 500 whose
 * message holds the cause and the stack trace.
 */
package io.ralraro.openapi.messages

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.jsonoperator.RequestOperator
import io.ralraro.core.jsonoperator.RequestResponseOperator
import io.ralraro.core.jsonoperator.ResponseOperator
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.utilities.Utilities
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.RequestHandler
import io.ralraro.test.TestResultRecord

/**
 * messageSource is called on every matching request, so each response reflects the records at that
 * moment.
 */
class RetrieveMessagesHandler(
    private val messageSource: () -> List<TestResultRecord>
) : RequestHandler {
    companion object {
        private const val SERIALIZATION_FAILURE_COUNT_HEADER = "X-Ralraro-Serialization-Failure-Count"
    }

    override val name: String = "Retrieve Messages Handler"

    override fun handleRequest(httpRequest: HttpRequest): HttpStubResponse? {
        if (!isMessagesRequest(httpRequest)) return null

        val predicatesResult = RetrievePredicate.parsePredicates(httpRequest.queryParams.asValueMap())

        return when {
            predicatesResult is ReturnFailure -> predicatesResult.toFailureResponse()
            else -> runCatching {
                val predicates = predicatesResult.value as List<RetrievePredicate>
                buildMessagesResponse(predicates)
            }.getOrElse { error ->
                logger.log(error, "Unexpected error while retrieving messages")
                errorResponse(
                    status = 500,
                    message = Utilities.exceptionCauseMessage(error) + "\n\n" + error.stackTraceToString()
                )
            }
        }
    }

    private fun buildMessagesResponse(
        predicates: List<RetrievePredicate>
    ): HttpStubResponse {
        // The sequence filters before serializing, so records that fail the predicates are never
        // serialized.
        val entries = messageSource()
            .asSequence()
            .map { it.toOperator() }
            .filter { predicates.matchesAllFilters(it) }
            .map { it.toJson() }
            .toList()

        // Entries that could not be serialized are dropped and only counted
        val failCount = entries.count { it == null }

        // Only the non-null entries go into the body, and failCount drives the extra header.
        return successResponse(entries.filterNotNull(), failCount)
    }

    private fun ReturnFailure.toFailureResponse(): HttpStubResponse {
        // The failure report becomes both the logged text and the 400 body's error message.
        val message = toFailure().reportString()
        logger.log(message)
        return errorResponse(status = 400, message = message)
    }

    private fun isMessagesRequest(httpRequest: HttpRequest): Boolean =
        httpRequest.path == "/_ralraro/messages" && httpRequest.method == "GET"

    private fun TestResultRecord.toOperator(): RequestResponseOperator {
        // Uses the scenario's path pattern and resolver when the result holds a Scenario with a
        // path pattern. Otherwise it builds a pattern from the request path, or from "" without a
        // request, with a new Resolver.
        val (httpPathPattern, resolver) = scenarioResult?.scenario
            ?.let { s ->
                (s as? Scenario)?.let { scenario ->
                    scenario.httpRequestPattern.httpPathPattern?.let { p -> p to scenario.resolver }
                }
            }
            ?: (HttpPathPattern.from(this.request?.path ?: "") to Resolver())

        // Missing request or response are replaced by default instances so building the operator
        // does not need nulls.
        val operator = RequestOperator.from(this.request ?: HttpRequest(), httpPathPattern, resolver)
        val responseOperator = ResponseOperator.from(this.response ?: HttpResponse())
        return RequestResponseOperator(operator, responseOperator)
    }

    private fun RequestResponseOperator.toJson(): JSONObjectValue? {
        // Any exception while finalizing or converting is logged and turned into null, which the
        // caller counts as a failure.
        val result = runCatching {
            (finalizeToScenarioStub().value as ScenarioStub).toJSON()
        }.onFailure { error ->
            logger.log(error, "Failed to serialize request/response")
        }
        return result.getOrNull()
    }

    private fun successResponse(
        entries: List<JSONObjectValue>,
        failureCount: Int
    ): HttpStubResponse =
        HttpStubResponse(
            HttpResponse(
                status = 200,
                headers = buildMap {
                    this[HttpHeaders.ContentType] = ContentType.Application.Json.toString()
                    // The count header appears only when at least one record was dropped.
                    if (failureCount > 0) {
                        this[SERIALIZATION_FAILURE_COUNT_HEADER] = failureCount.toString()
                    }
                },
                body = JSONArrayValue(entries)
            ),
            async = true
        )

    /**
     * Error bodies have the shape {"error": message} and carry an X-Ralraro-Result failure header.
     */
    private fun errorResponse(status: Int, message: String): HttpStubResponse =
        HttpStubResponse(
            HttpResponse(
                status = status,
                headers = mapOf(
                    HttpHeaders.ContentType to ContentType.Application.Json.toString(),
                    "X-Ralraro-Result" to "failure",
                ),
                body = JSONObjectValue(mapOf("error" to StringValue(message)))
            ),
            async = true
        )

    private fun List<RetrievePredicate>.matchesAllFilters(operator: RequestResponseOperator): Boolean {
        // all is true for an empty list, so a request with no predicates returns every record.
        return all { it.matches(operator) }
    }
}
