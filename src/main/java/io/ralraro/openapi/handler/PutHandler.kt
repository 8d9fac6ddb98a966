/*
 * Handles PUT requests against the resource store by updating a stored resource or creating one,
 * keyed by the resource ID found among the request values. A request body that is not a JSON
 * object gets a 400 error response built from the scenario's resolved response pattern. The store
 * is first read with findResource, then written with replaceResource when a resource was found or
 * addResource when none was. Either way, the body written to the store is the body of the returned
 * response, so later reads see what this call answered.
 */
package io.ralraro.openapi.handler

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.mergeWith
import io.ralraro.openapi.cache.ResourceStore
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils
import io.ralraro.stub.ResponseDetails

internal class PutHandler(resourceStore: ResourceStore) : BaseHandler(resourceStore) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        successResponse: ResponseDetails?,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        val pathSegments = ResponseUtils.pathSegments(request.path)
        // With at most one path segment, the stub response is returned unchanged and the store is
        // never read or written.
        if (pathSegments.size <= 1) return response

        val resourceIdKey = ResponseUtils.resourceIdKeyOf(scenario.httpRequestPattern)
        val requestBody = request.body
        if (requestBody !is JSONObjectValue) {
            val responsePattern = scenario.resolvedResponseBodyPattern()
            val requestBodyType = requestBody.javaClass.simpleName ?: "null"
            return ResponseUtils.errorResponse(
                responsePattern,
                scenario,
                "Invalid request body for PUT operation. Required a JSON object but received: $requestBodyType",
                400
            )
        }

        val requestPath = ResponseUtils.requestPath(request)
        val lookupValues = ResponseUtils.requestParams(request, scenario)
        // The lookup runs before the ID check, so a missing ID throws a ContractException to the
        // caller instead of producing an error response.
        val cachedResource = getStore().findResource(requestPath, lookupValues)

        // Extract the resource ID from the request values using the key
        val resourceId = lookupValues[resourceIdKey]
            ?: throw ContractException("PUT request for resource at path '$requestPath' does not have a valid resource ID in the request path")

        return if (cachedResource != null) {
            // The request body is merged with the cached body with an empty set of excluded keys,
            // and the merged fields replace those of a copy of the cached body.
            val mergedRequest = ResponseUtils.mergeJsonBodies(requestBody, cachedResource.responseBody, emptySet())
            val updatedResponse = response.copy(body = cachedResource.responseBody.copy(mergedRequest))

            // The replacement is keyed only by the resource ID, and the stored body is exactly the
            // body this call returns.
            getStore().replaceResource(requestPath, updatedResponse.body as JSONObjectValue, mapOf(resourceIdKey to resourceId))
            updatedResponse
        } else {
            // Nothing is cached yet, so the stub body is merged with the request body;
            // withResourceId then sets the key to the ID from the request values before the result
            // is stored.
            val mergedResponseBody = response.body.mergeWith(requestBody)
            val newResponse = ResponseUtils.withResourceId(ResponseUtils.applyResponseValue(response, mergedResponseBody, emptySet()), resourceId, resourceIdKey, scenario.resolver)

            getStore().addResource(requestPath, newResponse.body as JSONObjectValue, mapOf(resourceIdKey to resourceId))
            newResponse
        }
    }
}
