/*
 * Applies PATCH requests to stored resources. handle needs more than one path segment and a
 * resource id value among the path parameters. It then confirms the resource exists and builds the
 * new body in patchedBody. The store entry keyed by that id is replaced with the new body. A
 * request expecting an accepted response gets buildPatchResponse, which records the exchange at
 * the monitor path and points headers to a monitor link. Any other request gets the patched body
 * directly. patchedBody layers three sources in order: a generated schema example, the previously
 * stored body, then the request body.
 */
package io.ralraro.openapi.handler

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.JSONObjectResolver
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.openapi.cache.MonitorConstants
import io.ralraro.openapi.cache.ResourceStore
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

/**
 * ralraroConfig supplies virtualServiceNonPatchableKeys, which both patchedEntries calls receive.
 */
class PatchResponseHandler(store: ResourceStore, private val ralraroConfig: RalraroConfig) : BaseHandler(store) {
    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        successResponse: ResponseDetails?,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        // A single-segment path such as /orders is a collection, so the response is returned
        // untouched and the store is not changed.
        if (ResponseUtils.pathSegmentsFromValue(request.path).size <= 1) return response

        val patchId = ResponseUtils.resourceIdKey(scenario.httpRequestPattern)

        val fieldsToBeMadeOptional = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val pathOnForPatch = ResponseUtils.resourcePath(request)

        // A missing id throws IllegalArgumentException instead of producing an errorResponse, so
        // the caller sees an exception.
        val patchIdValue = ResponseUtils.pathParameters(request, scenario)[patchId]
            ?: throw IllegalArgumentException("PATCH request for resource at path '$pathOnForPatch' does not have a valid resource ID in the request path")

        // This lookup serves as an existence check; patchedBody looks the resource up again.
        val resourceToMatchFor = getStore().findResource(pathOnForPatch, ResponseUtils.pathParameters(request, scenario))
            ?: return errorResponse("Resource with ID '$patchIdValue' not found at path '$pathOnForPatch'.")

        // Null here covers several cases: a body that is not a JSON object, no response schema, no
        // success resolver, or a vanished resource. In each, the original response is returned and
        // the store is left unchanged.
        val updatedEntry = patchedBody(request, pathOnForPatch, responseDetails, scenario) ?: return response

        // The replacement is keyed only by the id parameter, not by the other path parameters.
        getStore().replaceResource(pathOnForPatch, updatedEntry, mapOf(patchId to patchIdValue))

        return if (request.isRequestExpectingAcceptedResponse()) {
            buildPatchResponse(successResponse, updatedEntry, request, response, scenario)
        } else {
            ResponseUtils.responseWithBody(response, updatedEntry, fieldsToBeMadeOptional)
        }
    }

    private fun patchedBody(
        request: HttpRequest,
        resourcePath: String,
        responseDetails: ResponseDetails,
        scenario: Scenario
    ): JSONObjectValue? {
        val requestBody = request.body as? JSONObjectValue ?: return null

        val schema = ResponseUtils.responseSchema(responseDetails) ?: return null
        // This resolver comes from the success response details, whereas GetResponseHandler uses
        // the scenario's resolver.
        val resolver = responseDetails.successResponse?.resolver ?: return null

        val generatedBody = schema.generate(
            resolver.copy(jsonObjectResolver = JSONObjectResolver(true))
        )

        val previousBody =
            getStore().findResource(resourcePath, ResponseUtils.pathParameters(request, scenario))?.responseBody ?: return null

        // The previous body is laid onto the generated example first, filling in a complete schema
        // shape.
        return generatedBody.copy(
            ResponseUtils.patchedEntries(previousBody, generatedBody, schema, resolver, ralraroConfig.virtualServiceNonPatchableKeys)
        ).let {
            // The request body is applied last, so its entries are layered over the merged stored
            // values. Keys listed as non-patchable are passed to patchedEntries each time.
            it.copy(ResponseUtils.patchedEntries(requestBody, it, schema, resolver, ralraroConfig.virtualServiceNonPatchableKeys))
        }
    }

    private fun buildPatchResponse(
        responseDetails: ResponseDetails?,
        patch: JSONObjectValue,
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ): HttpResponse {
        val patchId = ResponseUtils.resourceIdKey(scenario.httpRequestPattern)
        // The accepted path cannot work without success response details, so null throws.
        if (responseDetails == null) throw ResponseUtils.responseDetailsCannotBeNull()

        // The id value is read from the patched body, not from the request path.
        val patchIdValue = ResourceStore.readString(patchId, patch)
        val exchange =
            getStore().recordExchange(MonitorConstants.monitorPath, patch, response, request, scenario.resolver, patchId)
        val accepted = responseDetails.generateHttpResponseFrom(request, true)
        // Ralraro's own headers keep their values; every other header points to the monitor link
        val updatedHeaders = accepted.headers.mapValues { (key, headerValue) ->
            if (key.contains("Ralraro")) {
                // contains is case-sensitive, so only header names containing exactly "Ralraro"
                // keep their value.
                headerValue
            } else {
                // The link is built from the first of the request's URL parts, the resource id,
                // and the recorded exchange rendered as a string literal.
                ResponseUtils.monitorLink(
                    ResponseUtils.urlParts(request).first,
                    patchIdValue,
                    exchange.toStringLiteral()
                )
            }
        }

        // The status and body of the generated accepted response are kept, and only its headers
        // are replaced.
        return accepted.copy(headers = updatedHeaders)
    }
}
