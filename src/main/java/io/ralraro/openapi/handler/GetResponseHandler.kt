/*
 * Answers GET requests from the resource store. isCollectionGet chooses between listing a
 * collection and returning one resource. Both paths take fields from the attribute selection in
 * the query parameters. Both also filter on the query parameters merged with the path parameters,
 * and the path parameters win on a key clash. A collection is queried under the request's last
 * path segment. A single resource is found by resource path, then its stored body is combined
 * through patchedEntries with a freshly generated schema example before the response is built.
 */
package io.ralraro.openapi.handler

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.cache.ResourceStore
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils
import io.ralraro.stub.ResponseDetails

class GetResponseHandler(store: ResourceStore) : BaseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        successResponse: ResponseDetails?,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        return if (isCollectionGet(request, scenario)) {
            collectionResponse(request, response, scenario, errorResponse)
        } else {
            // singleResponse returns null only when no response schema is found. A missing
            // resource already comes back as an errorResponse.
            singleResponse(request, response, scenario, responseDetails, errorResponse) ?:
            errorResponse("No response found for the request: $request")
        }
    }

    /**
     * A non-GET request is never a collection. A request path with one segment, such as /orders,
     * always is. Otherwise the last pattern segment decides: a literal counts as a collection, a
     * parameter does not. For example, /orders/42 against /orders/(id) gives false.
     */
    fun isCollectionGet(request: HttpRequest, scenario: Scenario): Boolean {
        if (request.method != "GET") return false

        val originalHttpPathPattern = scenario.httpRequestPattern.httpPathPattern
        val pathSegments = ResponseUtils.pathSegmentsFromValue(request.path)
        if (pathSegments.size == 1) return true

        // A pattern with no segments is treated as a single-resource request.
        if (ResponseUtils.pathSegmentsFromValue(originalHttpPathPattern?.toInternalPath()).isEmpty()) return false

        // A missing path pattern, or no last segment, falls back to a collection.
        val lastSegmentPattern = originalHttpPathPattern?.onPatterns { it.lastOrNull() } ?: return true
        return lastSegmentPattern.pattern is ExactValuePattern
    }

    private fun collectionResponse(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        val fieldsToBeMadeOptional = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)

        val queryParamsMap = request.queryParams.asValueMap()
        val combinedQueryParams = queryParamsMap + ResponseUtils.pathParameters(request, scenario)

        val resourceName = ResponseUtils.pathSegmentsFromValue(request.path).last()
        val listOfResources = getStore().queryResources("/$resourceName", fieldsToBeMadeOptional, combinedQueryParams)

        // An empty result is an error only when query parameters were given. Without them, an
        // empty list is returned as the body.
        return if (listOfResources.list.isEmpty() && request.queryParams.isNotEmpty()) {
            errorResponse("No responses found for the request with query params: ${request.queryParams.asJsonMap()}")
        } else {
            ResponseUtils.responseWithBody(response, listOfResources, fieldsToBeMadeOptional)
        }
    }

    private fun singleResponse(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario,
        responseDetails: ResponseDetails,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse? {
        val fieldsToBeMadeOptional = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)

        val queryParamsMap = request.queryParams.asValueMap()
        val combinedQueryParams = queryParamsMap + ResponseUtils.pathParameters(request, scenario)

        // The combined query and path parameters serve as the lookup filter, so extra query
        // parameters can make a stored resource not match.
        val resource = findResource(request, combinedQueryParams)
            ?: return errorResponse("Resource not found for the given variables in the request: $combinedQueryParams")

        val schema = ResponseUtils.responseSchema(responseDetails) ?: return null
        // The example is generated with a copy of the scenario resolver that carries
        // JSONObjectResolver(true).
        val generatedEntry = schema.generate(
            scenario.resolver.copy(
                jsonObjectResolver = JSONObjectResolver(true)
            )
        )

        // The generated example supplies the shape, and patchedEntries combines the stored
        // resource's entries into it.
        val updatedEntry = generatedEntry.copy(
            ResponseUtils.patchedEntries(resource, generatedEntry, schema, scenario.resolver)
        )

        return ResponseUtils.responseWithBody(response, updatedEntry, fieldsToBeMadeOptional)
    }

    private fun findResource(
        request: HttpRequest,
        pathParameters: Map<String, Value>
    ): JSONObjectValue? {
        // Only the stored response body is returned, and null means no match.
        return getStore().findResource(ResponseUtils.resourcePath(request), pathParameters)?.responseBody
    }
}
