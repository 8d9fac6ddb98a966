// Stand-in for the core library: the HTTP mock server that serves a spec's examples, and its Ktor glue.
package io.ralraro.stub

import io.ktor.http.*
import io.ktor.server.application.*
import io.ktor.server.engine.*
import io.ktor.server.netty.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.util.pipeline.*
import io.ralraro.core.*
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.*
import io.ralraro.mock.ScenarioStub
import io.ralraro.test.TestResultRecord
import kotlinx.coroutines.delay
import java.io.Closeable
import java.util.concurrent.Callable

class CouldNotParseRequest(cause: Throwable) : Exception(cause)

data class HttpStubResponse(
    val response: HttpResponse,
    val delayInMilliSeconds: Long? = null,
    val contractPath: Boolean = false,
    val scenario: Scenario? = null,
    val async: Boolean = false
)

data class ResponseDetails(val responseBodyPattern: io.ralraro.core.pattern.Pattern? = null, val resolver: Resolver? = null, val status: Int = 200) {
    val successResponse: ResponseDetails? get() = this.takeIf { status in 200..299 }
    fun generateHttpResponseFrom(request: HttpRequest, withOptional: Boolean = false): HttpResponse = generateHttpResponseFrom(this, request, withOptional)
}

data class InterceptorError(val exitCode: Int, val stdout: String, val stderr: String, val hookName: String)

data class InterceptorResult<T>(val interceptorName: String, val originalValue: T?, val processedValue: T?, val error: InterceptorError? = null) {
    companion object {
        fun <T> success(interceptorName: String, originalValue: T, processedValue: T) = InterceptorResult(interceptorName, originalValue, processedValue)
        fun <T> passthrough(interceptorName: String) = InterceptorResult<T>(interceptorName, null, null)
        fun <T> failure(interceptorName: String, originalValue: T, error: InterceptorError) = InterceptorResult(interceptorName, originalValue, null, error)
    }
}

interface RequestHandler {
    val name: String
    fun handleRequest(httpRequest: HttpRequest): HttpStubResponse?
}

interface ContractStub : Closeable {
    val client: io.ralraro.test.LegacyHttpClient
    fun setExpectation(json: String)
}

interface RalraroMockRunner {
    var requestHandlers: List<RequestHandler>
    fun ctrfTestResultRecords(): List<TestResultRecord>
}

fun interface StubInitializer {
    fun initialize(ralraroConfig: RalraroConfig, httpStub: HttpStub)
}

fun badRequest(message: String?): HttpResponse = HttpResponse(400, message ?: "", mapOf("X-Ralraro-Result" to "failure"))
fun internalServerError(message: String?): HttpResponse = HttpResponse(500, message ?: "", mapOf("X-Ralraro-Result" to "failure"))
fun endPointFromHostAndPort(host: String, port: Int?, keyData: Any? = null): String = "http://$host${port?.let { ":$it" } ?: ""}"

fun generateHttpResponseFrom(responseDetails: ResponseDetails, request: HttpRequest, withOptional: Boolean = false): HttpResponse {
    val resolver = (responseDetails.resolver ?: Resolver()).copy(jsonObjectResolver = JSONObjectResolver(withOptional))
    return HttpResponse(responseDetails.status, emptyMap(), responseDetails.responseBodyPattern?.generate(resolver) ?: io.ralraro.core.value.NoBodyValue)
}

suspend fun ktorHttpRequestToHttpRequest(call: ApplicationCall): HttpRequest = try {
    val text = call.receiveText()
    HttpRequest(
        call.request.httpMethod.value, call.request.path(),
        call.request.headers.entries().associate { it.key to it.value.joinToString(",") },
        if (text.isEmpty()) io.ralraro.core.value.NoBodyValue else parsedValue(text),
        QueryParameters(call.request.queryParameters.entries().flatMap { entry -> entry.value.map { entry.key to it } })
    )
} catch (e: Throwable) {
    throw CouldNotParseRequest(e)
}

suspend fun respondToKtorHttpResponse(call: ApplicationCall, httpResponse: HttpResponse, delayInMilliSeconds: Long? = null) {
    delayInMilliSeconds?.let { delay(it) }
    httpResponse.headers.filterKeys { !it.equals("Content-Type", true) && !it.equals("Content-Length", true) }
        .forEach { (key, value) -> call.response.headers.append(key, value) }
    val contentType = httpResponse.headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
        ?: if (httpResponse.body is JSONObjectValue || httpResponse.body is JSONArrayValue) "application/json" else "text/plain"
    call.respondText(httpResponse.body.toStringLiteral(), ContentType.parse(contentType), HttpStatusCode.fromValue(httpResponse.status))
}

/** Serves the examples of the given features; a request that matches no example gets a response generated from the spec. */
class HttpStub(
    val features: List<Feature>,
    val stubs: List<ScenarioStub> = emptyList(),
    val host: String = "localhost",
    val port: Int = 9000,
    var requestHandlers: MutableList<RequestHandler> = mutableListOf(),
    start: Boolean = true
) : ContractStub {
    private val examples: MutableList<ScenarioStub> = (stubs + features.flatMap { feature -> feature.inlineNamedStubs.map { it.stub.copy(name = it.name) } }).toMutableList()
    /** Each request that the stub served, with its response, scenario and example. */
    val records: MutableList<TestResultRecord> = java.util.Collections.synchronizedList(mutableListOf())
    private val requestInterceptors = mutableListOf<Pair<String, (JSONObjectValue) -> InterceptorResult<JSONObjectValue>>>()
    override val client: io.ralraro.test.LegacyHttpClient get() = io.ralraro.test.LegacyHttpClient(endPoint)

    /** Adds an example given as the JSON of an example file. */
    override fun setExpectation(json: String) {
        examples.add(io.ralraro.mock.mockFromJSON(io.ralraro.core.pattern.parsedJSONObject(json).jsonObject))
    }

    /** Each request, as JSON, passes through the interceptors before it is matched. */
    fun registerRequestInterceptor(name: String, interceptor: (JSONObjectValue) -> InterceptorResult<JSONObjectValue>) {
        requestInterceptors.add(name to interceptor)
    }

    private fun intercepted(request: HttpRequest): HttpRequest = requestInterceptors.fold(request) { current, (name, interceptor) ->
        val result = interceptor(current.toJSON())
        result.error?.let { throw ContractException("Hook $name failed with exit code ${it.exitCode}: ${it.stderr}") }
        result.processedValue?.let { io.ralraro.mock.requestFromJSON(it.jsonObject) } ?: current
    }
    val endPoint: String get() = endPointFromHostAndPort(host, port)

    private val server = embeddedServer(Netty, port = port, host = host) {
        intercept(ApplicationCallPipeline.Call) {
            val response = runCatching { stubResponseFor(ktorHttpRequestToHttpRequest(call)) }
                .getOrElse { HttpStubResponse(if (it is ContractException) badRequest(it.report()) else internalServerError(it.message)) }
            respondToKtorHttpResponse(call, response.response, response.delayInMilliSeconds)
            finish()
        }
    }.also { if (start) it.start(wait = false) }

    fun registerHandler(handler: RequestHandler) { requestHandlers.add(handler) }

    fun stubResponseFor(originalRequest: HttpRequest): HttpStubResponse {
        val request = intercepted(originalRequest)
        requestHandlers.firstNotNullOfOrNull { it.handleRequest(request) }?.let { return it }
        val matching = features.flatMap { feature -> feature.scenarios.filter { it.httpRequestPattern.matches(request, it.resolver).isSuccess() } }
        if (matching.isEmpty()) return HttpStubResponse(badRequest("No matching operation was found for ${request.method} ${request.path}"))
        val example = examples.firstOrNull { stub -> stub.request.method.equals(request.method, true) && stub.request.path == request.path &&
            (stub.request.body is io.ralraro.core.value.NoBodyValue || stub.request.body == request.body) &&
            stub.request.queryParams.asMap() == request.queryParams.asMap() &&
            stub.request.headers.all { (name, value) -> request.headers.entries.any { it.key.equals(name, true) && it.value == value } } }
        val scenario = if (example != null) matching.first() else matching.firstOrNull { it.isA2xxScenario() } ?: matching.first()
        val response = example?.let { HttpStubResponse(it.response, it.delayInMilliseconds, scenario = scenario) }
            ?: HttpStubResponse(scenario.generateHttpResponse(), scenario = scenario)
        records.add(TestResultRecord(request.path ?: "", request.method ?: "", response.response.status, "success",
            example?.let { it.filePath?.let { path -> java.io.File(path).nameWithoutExtension } ?: it.name }, request, response.response,
            Result.Success().updateScenario(scenario)))
        return response
    }

    fun awaitTermination(): Int { Thread.currentThread().join(); return 0 }

    override fun close() = server.stop(500, 1000)
}
