/*
 * Serves a stateful mock for a set of parsed specs. A ResourceStore is seeded from the examples
 * and config when the service is built and again on each update. Each request is matched against
 * every scenario, a 2xx match is chosen, and a base response is taken from a matching stub or
 * generated. The handler for the HTTP method then reads or changes the store. Handlers are made
 * per request and all share the single store field.
 */
package io.ralraro.openapi.cache

import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.handler.DeleteResponseHandler
import io.ralraro.openapi.handler.GetResponseHandler
import io.ralraro.openapi.handler.PatchResponseHandler
import io.ralraro.openapi.handler.PutHandler
import io.ralraro.openapi.handler.StubResponseHandler
import io.ralraro.stub.HttpStubResponse
import io.ralraro.stub.ResponseDetails

/** The stateful service for one set of specs: keeps resources in a store seeded from the examples, and answers each request through the handler for its method. */
class VirtualService(
    private var features: List<Feature>,
    private var stubs: List<ScenarioStub>,
    configPath: String = Configuration.configFilePath
) {
    data class StubbedResponse(val response: HttpStubResponse)

    private val config: RalraroConfig = loadRalraroConfigIfAvailableElseDefault(configPath)
    /**
     * Seeding needs features, stubs and config, so this line must stay below the config field.
     */
    private var store: ResourceStore = seed()

    private fun seed(): ResourceStore = ExampleSeeder(features, stubs, config).loadSeedData()

    /** The features whose spec is served at /openapi.yaml. */
    fun specContents(): List<Feature> = features

    /**
     * Reseeding drops every resource that earlier requests created, updated or deleted.
     */
    fun update(features: List<Feature>, stubs: List<ScenarioStub>) {
        this.features = features
        this.stubs = stubs
        store = seed()
    }

    fun stubResponseFor(request: HttpRequest): StubbedResponse {
        val scenarios = features.flatMap { it.scenarios }.filter { it.httpRequestPattern.matches(request, it.resolver).isSuccess() }
        // Only a 2xx scenario is used; when no matching scenario is 2xx, or none matches at all,
        // the answer is a 400 JSON error.
        val scenario = scenarios.firstOrNull { it.isA2xxScenario() } ?: return StubbedResponse(HttpStubResponse(
            errorResponse(400, "No operation in the specs matches ${request.method} ${request.path}")))
        // A stub is used only when its request equals the incoming request; otherwise the scenario
        // generates the response.
        val response = stubs.firstOrNull { it.request == request }?.response ?: scenario.generateHttpResponse()
        val details = ResponseDetails(scenario.httpResponsePattern.body, scenario.resolver, scenario.status)
        // A matching 202 scenario, when present, is handed to the handler as the accepted-response
        // details.
        val accepted = scenarios.firstOrNull { it.status == 202 }?.let { ResponseDetails(it.httpResponsePattern.body, it.resolver, it.status) }
        // Handlers report a missing resource through this callback, which builds a 404 JSON error.
        val onError = { message: String -> errorResponse(404, message) }
        // The method is uppercased before matching; any other method, or none, gets the base
        // response and leaves the store untouched.
        val handled = when (request.method?.uppercase()) {
            "GET" -> GetResponseHandler(store).handle(request, scenario, response, details, accepted, onError)
            "POST" -> StubResponseHandler(store, config).handle(request, scenario, response, details, accepted, onError)
            "PUT" -> PutHandler(store).handle(request, scenario, response, details, accepted, onError)
            "PATCH" -> PatchResponseHandler(store, config).handle(request, scenario, response, details, accepted, onError)
            "DELETE" -> DeleteResponseHandler(store).handle(request, scenario, response, details, accepted, onError)
            else -> response
        }
        return StubbedResponse(HttpStubResponse(handled, scenario = scenario))
    }

    /**
     * The body is a JSON object whose only key is "error", e.g. {"error": "No operation in the
     * specs matches GET /x"}.
     */
    private fun errorResponse(status: Int, message: String): HttpResponse =
        HttpResponse(status, mapOf("Content-Type" to "application/json"), JSONObjectValue(mapOf("error" to StringValue(message))))
}
