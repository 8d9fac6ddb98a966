// Stand-in for the core library: contract tests generated from a spec's examples and run against a service over HTTP.
package io.ralraro.test

import io.ralraro.core.*
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.NoBodyValue
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.DynamicTest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.stream.Stream

data class TestResultRecord(
    val path: String,
    val method: String,
    val responseStatus: Int,
    val result: String,
    val exampleId: String? = null,
    val request: HttpRequest? = null,
    val response: HttpResponse? = null,
    val scenarioResult: Result? = null
) {
    val isSuccess: Boolean get() = result == "success"
}

data class FixtureExecutionDetails(val result: Result, val details: List<Any?>? = null)

/** Sends requests to a service with the JDK's HTTP client. */
class LegacyHttpClient(val baseURL: String) {
    private val client = HttpClient.newHttpClient()

    fun execute(request: io.ralraro.core.HttpRequest): HttpResponse {
        val query = request.queryParams.paramPairs.joinToString("&") { "${it.first}=${java.net.URLEncoder.encode(it.second, Charsets.UTF_8)}" }
        val uri = URI.create(baseURL.trimEnd('/') + (request.path ?: "/") + if (query.isNotEmpty()) "?$query" else "")
        val body = request.body.takeIf { it !is NoBodyValue }?.toStringLiteral()
        val builder = java.net.http.HttpRequest.newBuilder(uri)
            .method(request.method ?: "GET", body?.let { BodyPublishers.ofString(it) } ?: BodyPublishers.noBody())
        request.headers.filterKeys { it.lowercase() !in setOf("content-length", "host", "connection") }.forEach { (k, v) -> builder.header(k, v) }
        if (body != null && request.headers.keys.none { it.equals("Content-Type", true) }) builder.header("Content-Type", "application/json")
        val response = client.send(builder.build(), BodyHandlers.ofString())
        return HttpResponse(response.statusCode(), response.headers().map().mapValues { it.value.joinToString(",") },
            if (response.body().isEmpty()) NoBodyValue else parsedValue(response.body()))
    }
}

interface RalraroAfterAllHook {
    fun onAfterAllTests(testResultRecords: List<TestResultRecord>?, startTime: Long, endTime: Long, coverage: Int)
}

interface RalraroContractTestRunner

/** Contract tests: each example of each spec in the `contractPaths` property is sent to `testBaseURL`. */
interface RalraroContractTest : RalraroContractTestRunner {
    fun testStream(): Stream<DynamicTest> {
        val baseURL = System.getProperty("testBaseURL") ?: "http://localhost:9000"
        val client = LegacyHttpClient(baseURL)
        val started = System.currentTimeMillis()
        val tests = System.getProperty("contractPaths").orEmpty().split(",").filter { it.isNotBlank() }.flatMap { path ->
            val feature = parseContractFileToFeature(path)
            feature.inlineNamedStubs.map { (name, stub) ->
                DynamicTest.dynamicTest("$name: ${stub.request.method} ${stub.request.path} -> ${stub.response.status}") {
                    val scenario = feature.scenarios.firstOrNull { it.matches(stub.request, stub.response).isSuccess() }
                    val response = client.execute(stub.request)
                    val result = scenario?.httpResponsePattern?.matches(response, scenario.resolver) ?: Result.Failure("No operation in the spec matches example $name")
                    records.add(TestResultRecord(stub.request.path ?: "", stub.request.method ?: "", response.status,
                        if (result.isSuccess()) "success" else "failed", name, stub.request, response, result))
                    assertTrue(result.isSuccess(), (result as? Result.Failure)?.reportString())
                }
            }
        }
        startTime = started
        return tests.stream()
    }

    fun generateReports() {
        afterAllHooks.forEach { it.onAfterAllTests(records.toList(), startTime, System.currentTimeMillis(), 0) }
    }

    companion object {
        val records: MutableList<TestResultRecord> = java.util.Collections.synchronizedList(mutableListOf())
        val afterAllHooks: List<RalraroAfterAllHook> by lazy { java.util.ServiceLoader.load(RalraroAfterAllHook::class.java).toList() }
        var startTime: Long = 0
    }
}
