/*
 * Runs an embedded Netty server that serves an HTML page of one spec's operations and routes that
 * generate, update, validate, fix, test, import and export its examples. The spec comes from the
 * constructor or, when none is set, from each request's specFile query parameter. Operations are
 * filtered by ScenarioFilter and paired with their valid example files, and coverage is derived
 * from those pairs. Generate, update and import are delegated to handler objects given this
 * server, which read its config, options and example module. The server starts when the object is
 * built and stops on close.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.compression.deflate
import io.ktor.server.plugins.compression.gzip
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.http.content.staticResources
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Scenario
import io.ralraro.core.examples.module.ExampleGenerationModule
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.examples.module.ExampleValidationModule
import io.ralraro.core.examples.module.GenerationOptions
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.openapi.example.server.request.FixExampleRequest
import io.ralraro.openapi.example.server.request.ValidateExampleRequest
import io.ralraro.openapi.examples3.ExampleFixer
import io.ralraro.mock.mockFromJSON
import io.ralraro.openapi.examples3.InlineStubExporter
import io.ralraro.test.LegacyHttpClient
import io.ralraro.test.RalraroContractTest
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.oas.models.OpenAPI
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The examples server: generates, saves, validates, fixes, imports and exports the examples of one spec. */
class ExamplesInteractiveServer(
    private val host: String,
    private val port: Int,
    private val testBaseUrl: String?,
    private val contractFile: File?,
    private val filterName: String?,
    private val filterNotName: String?,
    private val filter: String?,
    private val dictionary: File?,
    private val allowOnlyMandatoryKeys: Boolean,
    private val lenient: Boolean = false
) : Closeable {
    /**
     * Loaded once at construction and shared by the example module and the validation routes.
     */
    val ralraroConfig: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()
    /**
     * Parsed only on first access, and only when a contract file was given; otherwise null.
     */
    val parsedOpenApi: OpenAPI? by lazy { contractFile?.let { OpenAPIParser().readLocation(it.path, null, null).openAPI } }
    val generationOptions = GenerationOptions(allowOnlyMandatoryKeys, dictionary)
    val contractFileFlags = ConcurrentHashMap<String, Boolean>()
    val importedContracts = ConcurrentHashMap<String, Boolean>()
    internal val exampleModule = ExampleModule(ralraroConfig)
    /**
     * Recomputed on each access from the contract file; null when the server has no fixed spec.
     */
    val exampleResponseConfig: File? get() = contractFile?.let { exampleModule.getFirstExampleDir(it) }

    /**
     * The constructor's file wins, then the specFile query parameter; with neither, the request
     * fails with IllegalArgumentException, so a server started without a spec needs ?specFile= on
     * each call.
     */
    fun getContractFile(call: ApplicationCall): File =
        contractFile ?: call.request.queryParameters["specFile"]?.let(::File) ?: throw IllegalArgumentException("No spec file was given")

    fun exampleGenerationModule(file: File): ExampleGenerationModule = ExampleGenerationModule(exampleModule)

    private val scenarioFilter = ScenarioFilter(filter, filterName, filterNotName)

    /** The spec's operations that pass the filter, each with its valid example files. */
    fun operationsOf(file: File): List<Pair<Scenario, List<ExampleFromFile>>> {
        val feature = parseContractFileToFeature(file)
        val examples = exampleModule.getExamplesFor(file)
        // Each pair from getExistingExampleFiles keeps only its example file, and the filter sees
        // the example names for EXAMPLE-NAME terms.
        return feature.scenarios.map { scenario -> scenario to exampleModule.getExistingExampleFiles(feature, scenario, examples).map { it.first } }
            .filter { (scenario, files) -> scenarioFilter.passes(scenario, files.map { it.testName }) }
    }

    /** The share, in percent, of the spec's operations that pass the filter and have a valid example. */
    fun coverageOf(file: File): Int = coverageOf(operationsOf(file))

    /**
     * Integer division rounds down, so 2 covered of 3 gives 66; an empty list gives 0 and avoids
     * dividing by zero.
     */
    private fun coverageOf(operations: List<Pair<Scenario, List<ExampleFromFile>>>): Int =
        if (operations.isEmpty()) 0 else operations.count { it.second.isNotEmpty() } * 100 / operations.size

    /**
     * start(wait = false) binds the port while the object is being built and returns at once, so
     * this field must come after every field the routes read.
     */
    private val server = embeddedServer(Netty, host = host, port = port) {
        install(ContentNegotiation, JacksonConfigurer)
        install(Compression) {
            gzip(GzipConfigurer)
            deflate(DeflateConfigurer)
        }
        routing {
            // Page scripts are served from the classpath folder static, with ETag headers set on
            // the responses.
            staticResources("/_ralraro/examples/assets", "static") { modify(ETagHeaderSetter) }
            get("/_ralraro/examples") {
                val file = getContractFile(call)
                // The operations are computed once and reused for both the coverage figure and the
                // rows.
                val operations = operationsOf(file)
                call.respondText(examplesPage(file, coverageOf(operations), operations, testBaseUrl != null), ContentType.Text.Html)
            }
            post("/_ralraro/examples/generate", ExampleGenerateHandler(this@ExamplesInteractiveServer))
            post("/_ralraro/examples/update", ExampleUpdateHandler(this@ExamplesInteractiveServer))
            post("/_ralraro/examples/validate") {
                val request = call.receive<ValidateExampleRequest>()
                // The spec is parsed again on each request, so validation uses its current
                // contents.
                val result = ExampleValidationModule(lenient, ralraroConfig).validateExample(parseContractFileToFeature(getContractFile(call)), File(request.exampleFile))
                // errorMessage is null when the report is blank, which the client can read as a
                // pass.
                call.respond(HttpStatusCode.OK, mapOf("exampleFile" to request.exampleFile, "errorMessage" to result.reportString().ifBlank { null }))
            }
            post("/_ralraro/examples/fix") {
                val request = call.receive<FixExampleRequest>()
                // Fixing uses the same lenient setting as validation.
                call.respond(HttpStatusCode.OK, ExampleFixer(ExampleValidationModule(lenient, ralraroConfig)).fixExample(getContractFile(call), request))
            }
            post("/_ralraro/examples/test") {
                val request = call.receive<ValidateExampleRequest>()
                val example = ExampleFromFile(File(request.exampleFile))
                // Testing needs --testBaseURL; without it the request fails with
                // IllegalArgumentException, which is why the page shows Test buttons only when
                // testBaseUrl is set.
                val (result, _) = RalraroContractTest.testExample(parseContractFileToFeature(getContractFile(call)), example.testName,
                    mockFromJSON(example.json.jsonObject), LegacyHttpClient(testBaseUrl ?: throw IllegalArgumentException("No --testBaseURL was given")))
                call.respond(HttpStatusCode.OK, mapOf("exampleFile" to request.exampleFile, "success" to result.isSuccess(), "errorMessage" to result.reportString().ifBlank { null }))
            }
            post("/_ralraro/examples/import", ExampleImportHandler(this@ExamplesInteractiveServer))
            post("/_ralraro/examples/export") {
                // The response gives the path of the spec written and of each exported file.
                val (specFile, exported) = InlineStubExporter(exampleModule).exportStubs(getContractFile(call))
                call.respond(HttpStatusCode.OK, mapOf("specFile" to specFile.path, "exported" to exported.map { it.path }))
            }
        }
    }.start(wait = false)

    /**
     * Ktor's stop takes milliseconds: a 1 second grace period and a 2 second hard timeout.
     */
    override fun close() = server.stop(1000, 2000)
}
