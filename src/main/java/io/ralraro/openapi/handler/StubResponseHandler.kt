/*
 * Builds stub responses for requests that create resources, and records each created resource in
 * the shared store. handle merges the request body and parameters into the stub body, resolves the
 * resource key to a unique value and adds mandatory keys when no attribute selection applies. It
 * records the result, foreign keys included, and then answers. Requests expecting an accepted
 * response get the configured success response, with headers that point back to an exchange
 * recorded under the monitor path. All other requests get the merged value applied to the stub
 * response. When the stub or request body is not a JSON object, or no JSON response pattern
 * exists, the original response is returned and nothing is recorded.
 */
package io.ralraro.openapi.handler

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.mergeWith
import io.ralraro.openapi.cache.MonitorConstants
import io.ralraro.openapi.cache.ResourceStore
import io.ralraro.openapi.cache.foreignKeysExtension
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils
import io.ralraro.stub.ResponseDetails
import io.ralraro.stub.generateHttpResponseFrom

internal class StubResponseHandler(resourceStore: ResourceStore, private val config: RalraroConfig) : BaseHandler(resourceStore) {

    override fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        successResponse: ResponseDetails?,
        errorResponse: (String) -> HttpResponse
    ): HttpResponse {
        val resourcePath = ResponseUtils.resourceKey(scenario)
        val responsePattern = ResponseUtils.jsonResponsePattern(responseDetails) ?: return response
        // A non-empty result means the query parameters select attributes; those keys are then
        // passed to applyResponseValue and the mandatory-key step is skipped.
        val requiredKeys = scenario.fieldsToBeMadeMandatoryBasedOnAttributeSelection(request.queryParams)
        val requestValue = mergeResponseBody(request, response, scenario, resourcePath, responsePattern) ?: return response
        val finalRequestValue = if (requiredKeys.isEmpty()) requestValue.includeMandatoryKeys(request, responseDetails) else requestValue

        // Recording happens before either response is built, so the resource is stored even on the
        // accepted path.
        recordRequest(request, finalRequestValue, scenario, resourcePath)

        return if (request.isRequestExpectingAcceptedResponse()) {
            buildAcceptedResponse(successResponse, finalRequestValue, request, response, scenario)
        } else {
            ResponseUtils.applyResponseValue(response, finalRequestValue, requiredKeys)
        }
    }

    private fun recordRequest(request: HttpRequest, requestValue: JSONObjectValue, scenario: Scenario, resourcePath: String) {
        val requestBody = request.body
        // For a JSON object body, the path and query values plus the request body are merged on
        // top of the response value, so the stored record also holds inputs that the response
        // leaves out.
        val completeRequestValue = if(requestBody !is JSONObjectValue) requestValue else {
            val mergedValue = requestValue.mergeWith(JSONObjectValue(
                ResponseUtils.mergeJsonBodies(JSONObjectValue(ResponseUtils.requestParams(request, scenario)), requestBody)
            ))
            mergedValue as JSONObjectValue
        }
        val foreignKeys = scenario.collectForeignKeys(completeRequestValue)
        // The store entry is named after the last path segment, e.g. "/orders" for "/api/orders";
        // an empty segment list would make last() throw.
        val resourceName = "/" + ResponseUtils.pathSegments(request.path).last()
        // If the response value has nothing at the resource path, an empty string becomes the key
        // value.
        val keyAlias = requestValue.findFirstChildByPath(resourcePath) ?: emptyString
        getStore().addResourceChecked(resourceName, completeRequestValue, mapOf(resourcePath to keyAlias), foreignKeys)
    }

    private fun mergeResponseBody(request: HttpRequest, response: HttpResponse, scenario: Scenario, resourcePath: String, responsePattern: JSONObjectPattern): JSONObjectValue? {
        val requestBody = request.body
        val stubResponse = response.body

        if(stubResponse !is JSONObjectValue || requestBody !is JSONObjectValue) return null
        val requestParams = ResponseUtils.requestParams(request, scenario)
        // Request parameters are added after the body fields, so a parameter overrides a body
        // field of the same name.
        val requestBodyWithParams = requestBody.copy(requestBody.jsonObject + requestParams)
        val mergedRequest = ResponseUtils.mergeMandatoryKeys(requestBodyWithParams, stubResponse, responsePattern, scenario.resolver)
        return stubResponse.copy(jsonObject = mergedRequest.resolveForeignKey(scenario, resourcePath))
    }

    private fun Map<String, Value>.resolveForeignKey(scenario: Scenario, resourcePath: String): Map<String, Value> {
        // A missing resource key leaves the map unchanged; otherwise the store swaps the value for
        // one it generates for that key.
        val uniqueResourceId = this[resourcePath] ?: return this
        val generatedId = getStore().generateUniqueValue(resourcePath, uniqueResourceId, scenario.resolver)
        return this + (resourcePath to generatedId)
    }

    private fun Scenario.collectForeignKeys(requestValue: JSONObjectValue): Map<String, Value> {
        // The extension maps request field names to names of related resources, and a missing
        // extension means no foreign keys.
        val foreignKeys = ResponseUtils.extensionOf(this, foreignKeysExtension, emptyMap<String, String>(), Map::class.java) as Map<String, String>
        // Each matching field keeps its value but is re-keyed to the store's resource ID for the
        // referenced resource.
        return requestValue.jsonObject.filterKeys { it in foreignKeys }.mapKeys { (key, _) ->
            getStore().resourceIdFor(foreignKeys.getValue(key))
        }
    }

    private fun JSONObjectValue.includeMandatoryKeys(request: HttpRequest, responseDetails: ResponseDetails): JSONObjectValue {
        val successResponse = responseDetails.successResponse ?: return this
        val responseBodyPattern = successResponse.responseBodyPattern ?: return this
        val resolver = successResponse.resolver ?: return this
        val responsePattern = ResponseUtils.jsonResponsePattern(responseDetails) ?: return this
        val requestPayload = request.body
        // The step applies only when the config flag is set and the request body is a JSON object;
        // otherwise the value passes through untouched.
        if(!config.stubIncludeMandatoryAndRequestedKeysInResponse || requestPayload !is JSONObjectValue) return this
        // Optional keys are dropped first, so only mandatory keys and those merged back from the
        // request remain, except keys listed as non-patchable in the config.
        val cachedResponseWithOptionalKeys = responseBodyPattern.eliminateOptionalKey(this, resolver) as JSONObjectValue
        val cachedResponseAndMandatoryKeys = ResponseUtils.mergeMandatoryKeys(requestPayload, cachedResponseWithOptionalKeys, responsePattern, resolver, config.virtualServiceNonPatchableKeys)
        return copy(cachedResponseAndMandatoryKeys)
    }

    private fun buildAcceptedResponse(successResponse: ResponseDetails?, requestValue: JSONObjectValue, request: HttpRequest, response: HttpResponse, scenario: Scenario): HttpResponse {
        val resourcePath = ResponseUtils.resourceKey(scenario)
        if(successResponse == null) {
            // Without success details no accepted response can be built, so this throws instead of
            // falling back.
            throw ResponseUtils.missingDetailsError()
        }
        val resourceValue = ResourceStore.readString(resourcePath, requestValue)
        // The exchange is stored under the monitor path, and the returned ID is put into the
        // headers so the client can look it up.
        val requestId = getStore().recordExchange(MonitorConstants.monitorPath, requestValue, response, request, scenario.resolver, resourcePath)
        val acceptedResponse = generateHttpResponseFrom(successResponse, request, true)
        val baseHeaders = acceptedResponse.headers.mapValues { (key, value) ->
            if(key.contains("Ralraro")) value else {
                ResponseUtils.buildHeaderValue(ResponseUtils.requestKeys(request).first, resourceValue, requestId.toStringLiteral())
            }
        }
        return acceptedResponse.copy(headers = baseHeaders)
    }

}
