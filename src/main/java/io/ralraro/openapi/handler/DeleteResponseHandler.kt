/*
 * Handles DELETE requests against the resource store. If the scenario's path pattern has no
 * segments, it returns a text body instead of touching the store. Otherwise the last segment of
 * the pattern decides what is removed. A parameter segment removes the single resource at the
 * request's resource path. A literal segment removes the matching entries, or clears the whole
 * collection, under the request's last path segment. Success returns the incoming response
 * unchanged, and a failed removal goes through errorResponse.
 */
package io.ralraro.openapi.handler

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.value.StringValue
import io.ralraro.openapi.cache.ResourceStore
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils
import io.ralraro.stub.ResponseDetails

class DeleteResponseHandler(store: ResourceStore) : BaseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        successResponse: ResponseDetails?,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        val originalHttpPathPattern = scenario.httpRequestPattern.httpPathPattern

        // This case reuses the incoming response with a message body rather than calling
        // errorResponse.
        if (ResponseUtils.pathSegmentsFromValue(originalHttpPathPattern?.toInternalPath()).isEmpty()) {
            return ResponseUtils.responseWithBody(
                response,
                StringValue("Invalid request: No path segments found in the request."),
                setOf()
            )
        }

        val queryParamsMap = request.queryParams.asValueMap()
        // Path parameters sit on the right of the plus, so on a key clash the path parameter's
        // value wins over the query parameter's.
        val combinedQueryParams = queryParamsMap + ResponseUtils.pathParameters(request, scenario)

        val lastSegmentPattern = originalHttpPathPattern?.onPatterns { it.lastOrNull() }

        lastSegmentPattern?.let { segmentPattern ->
            when (segmentPattern.pattern) {
                // A parameter last segment, as in a pattern like /orders/(id), means a single
                // resource is addressed.
                !is ExactValuePattern -> {
                    val path = ResponseUtils.resourcePath(request)  // Resource path
                    if (!getStore().removeResource(path, combinedQueryParams)) {
                        return errorResponse("Resource not found for the given variables in the request: $combinedQueryParams")
                    }
                }
                else -> {
                    // Query parameters act as a filter on the collection, so only matching entries
                    // are removed. A failed match is an error.
                    if (request.queryParams.isNotEmpty()) {
                        // last() throws NoSuchElementException if the request path yields no
                        // segments.
                        val resourceId = ResponseUtils.pathSegmentsFromValue(request.path).last()
                        if (!getStore().removeResource("/$resourceId", combinedQueryParams)) {
                            return errorResponse("No responses found for the given variables in the request: $combinedQueryParams")
                        }
                    } else {
                        // With no query parameters, every entry stored under the collection is
                        // cleared, and this branch never reports an error.
                        val resourceId = ResponseUtils.pathSegmentsFromValue(request.path).last()
                        getStore().clearResource("/$resourceId")
                    }
                }
            }
        }

        return response
    }
}
