/*
 * Builds a ResourceStore from examples for the mock to serve. loadSeedData first walks the
 * explicit scenario stubs, requiring each to match a feature scenario. It then walks every
 * feature's example stubs and keeps only 2xx scenarios. Both paths go through addStubSeed, which
 * keeps only GET and POST, derives a store key and hands off to addRequestSeed or addBodySeed. The
 * same store instance is shared with the GetResponseHandler, which decides what counts as a
 * collection GET.
 */
package io.ralraro.openapi.cache

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.mergeWith
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.handler.GetResponseHandler
import io.ralraro.openapi.util.stub.cache.response.ResponseUtils

/**
 * Extracts seed data from scenario stubs and Feature example stubs to pre-populate the ResourceStore.
 *
 * For collection GET examples, each JSON object in the response is seeded individually.
 */
class ExampleSeeder(
    private val features: List<Feature>,
    private val stubs: List<ScenarioStub> = emptyList(),
    private val config: RalraroConfig,
    private val store: ResourceStore = ResourceStore(),
    private val matcher: GetResponseHandler = GetResponseHandler(store)
) {
    fun loadSeedData(): ResourceStore {
        stubs.forEach { stub ->
            val matchingFeature = features.firstOrNull { it.matches(stub.request, stub.response) }
            // A stub with no matching feature, or whose feature yields no scenario, throws and
            // aborts the whole load.
            val matchingScenario = matchingFeature?.matchingStub(stub.request, stub.response)?.scenario
                ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for stub $stub")

            addStubSeed(stub.request, stub.response, matchingScenario)
        }

        // The lookup runs before the 2xx check, so an unmatched example throws even when its
        // scenario would have been skipped.
        features.forEach { feature ->
            feature.stubsFromExamples.values.flatten().forEach { (request, response) ->
                val scenario = feature.matchingStub(request, response).scenario
                    ?: throw ContractException("Error while loading the seed data from examples: No matching scenario found for request $request and response $response in feature ${feature.name}")
                if (scenario.isA2xxScenario())
                    addStubSeed(request, response, scenario)
            }
        }

        // Returns the injected store, so anything it already held stays alongside the new seeds.
        return store
    }

    private fun addStubSeed(
        request: HttpRequest,
        response: HttpResponse,
        scenario: Scenario
    ) {
        // Requests with any other method seed nothing.
        if (request.method !in setOf("GET", "POST")) return
        if (ResponseUtils.isExcluded(response, request.method)) return

        val key = when {
            // POST and collection GET share a key built from the last path segment; for example,
            // segments ending in "orders" give "/orders".
            request.method == "POST" -> "/${ResponseUtils.pathSegments(request.path).last()}"
            matcher.isCollectionGet(request, scenario) -> "/${ResponseUtils.pathSegments(request.path).last()}"
            else -> ResponseUtils.requestKey(request)
        }

        // This check runs after the key is computed: a one-segment GET carrying the
        // attribute-selection query parameter is dropped entirely.
        if (request.method == "GET" && ResponseUtils.pathSegments(request.path).size == 1 && request.queryParams.asMap().containsKey(config.attributeSelectionQueryParamKey())) return

        when (request.method) {
            "GET" -> addRequestSeed(request, response.body, key, scenario)
            "POST" -> addBodySeed(request.body, response.body, key, scenario)
        }
    }

    private fun addRequestSeed(request: HttpRequest, value: Value, key: String, scenario: Scenario) {
        if (!matcher.isCollectionGet(request, scenario)) {
            addBodySeed(request.body, value, key, scenario)
            return
        }

        val patternKey = ResponseUtils.bodyKey(scenario)
        extractJsonObjects(value).forEach { item ->
            val idValue = item.findFirstChildByPath(patternKey) ?: emptyString
            store.addResource(key, item, mapOf(patternKey to idValue))
        }
    }

    private fun extractJsonObjects(value: Value): List<JSONObjectValue> {
        // Arrays nested directly under a top-level object are flattened together; deeper nesting
        // and scalar bodies yield no items.
        return when (value) {
            is JSONArrayValue -> value.list.filterIsInstance<JSONObjectValue>()
            is JSONObjectValue -> value.jsonObject.values
                .filterIsInstance<JSONArrayValue>()
                .flatMap { it.list.filterIsInstance<JSONObjectValue>() }
            else -> emptyList()
        }
    }


    private fun addBodySeed(
        requestBody: Value,
        responseBody: Value,
        key: String,
        scenario: Scenario
    ) {
        // A non-object response, such as an array or a string, seeds nothing.
        if (responseBody !is JSONObjectValue) return

        // The request fields are merged into the stored object, but the id below is read from the
        // response body alone.
        val seededValue = if (requestBody is JSONObjectValue) requestBody.mergeWith(responseBody) as JSONObjectValue
        else responseBody

        // POST reads the id path from the body pattern; GET reads it from the request pattern.
        val patternKey = if (scenario.method == "POST") ResponseUtils.bodyKey(scenario)
        else ResponseUtils.patternKey(scenario.httpRequestPattern)

        val idValue = responseBody.findFirstChildByPath(patternKey) ?: emptyString
        store.addResource(key, seededValue, mapOf(patternKey to idValue))
    }


}
