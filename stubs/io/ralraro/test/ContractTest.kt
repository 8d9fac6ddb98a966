// Stand-in for the core library: contract tests generated from a spec's examples and run against a service over HTTP,
// with the fixture executors and interceptors found with ServiceLoader.
package io.ralraro.test

import io.ralraro.core.*
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NoBodyValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.mock.mockFromJSON
import io.ralraro.test.fixtures.OpenAPIFixtureExecutor
import io.ralraro.test.interceptor.ContractTestInterceptor
import io.ralraro.test.interceptor.InterceptResult
import java.io.File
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

/**
 * Contract tests: each example of each spec in the `contractPaths` property, inline or in `<spec>_examples`, is sent to `testBaseURL`.
 * The example's `before-fixtures` run before its request and its `after-fixtures` after the response; the interceptors
 * update each request and carry one substitution through the run.
 */
interface RalraroContractTest : RalraroContractTestRunner {
    fun testStream(): Stream<DynamicTest> {
        val baseURL = System.getProperty("testBaseURL") ?: "http://localhost:9000"
        val client = LegacyHttpClient(baseURL)
        val started = System.currentTimeMillis()
        var substitution = Substitution()
        val tests = System.getProperty("contractPaths").orEmpty().split(",").filter { it.isNotBlank() }.flatMap { path ->
            val feature = parseContractFileToFeature(path)
            val examples = feature.inlineNamedStubs.map { it.name to it.stub } +
                ExampleModule().getExamplesFor(File(path)).map { it.testName to mockFromJSON(it.json.jsonObject) }
            examples.map { (name, stub) ->
                DynamicTest.dynamicTest("$name: ${stub.request.method} ${stub.request.path} -> ${stub.response.status}") {
                    val (result, next) = testExample(feature, name, stub, client, substitution)
                    substitution = next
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
        /** Runs one example as a contract test; the result, and the substitution that the interceptors leave for the next example. */
        fun testExample(feature: Feature, name: String, stub: ScenarioStub, client: LegacyHttpClient, substitution: Substitution = Substitution()): Pair<Result, Substitution> {
            val scenario = feature.scenarios.firstOrNull { it.matches(substitution.substitute(stub.request), stub.response).isSuccess() }
                ?: return Result.Failure("No operation in the spec matches example $name") to substitution
            val testScenario = scenario.copy(exampleRow = Row(stub))
            runFixtures(name, stub, "before-fixtures").takeIf { it is Result.Failure }?.let { return it to substitution }
            val request = interceptors.fold(stub.request) { current, interceptor ->
                (interceptor.updateRequest(testScenario, scenario, current, substitution) as? InterceptResult.Processed)?.value?.value ?: current
            }
            val response = client.execute(request)
            val next = interceptors.fold(substitution) { current, interceptor ->
                (interceptor.updateSubstitution(testScenario, scenario, response, current) as? InterceptResult.Processed)?.value?.value ?: current
            }
            val result = Results(listOf(scenario.httpResponsePattern.matches(response, scenario.resolver), runFixtures(name, stub, "after-fixtures"))).toResultIfAny()
            records.add(TestResultRecord(request.path ?: "", request.method ?: "", response.status,
                if (result.isSuccess()) "success" else "failed", name, request, response, result))
            return result to next
        }

        /** The example's fixtures under [key], run by each fixture executor found with ServiceLoader. */
        private fun runFixtures(name: String, stub: ScenarioStub, key: String): Result {
            val fixtures = (stub.data.jsonObject[key] as? JSONArrayValue)?.list.orEmpty()
            if (fixtures.isEmpty()) return Result.Success()
            return Results(fixtureExecutors.map { it.execute(name, fixtures, key).result }).toResultIfAny()
        }

        val records: MutableList<TestResultRecord> = java.util.Collections.synchronizedList(mutableListOf())
        val afterAllHooks: List<RalraroAfterAllHook> by lazy { java.util.ServiceLoader.load(RalraroAfterAllHook::class.java).toList() }
        val fixtureExecutors: List<OpenAPIFixtureExecutor> by lazy { java.util.ServiceLoader.load(OpenAPIFixtureExecutor::class.java).toList() }
        val interceptors: List<ContractTestInterceptor> by lazy { java.util.ServiceLoader.load(ContractTestInterceptor::class.java).toList() }
        var startTime: Long = 0
    }
}
