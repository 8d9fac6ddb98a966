// Stand-in for the core library: a feature (one OpenAPI spec) and its scenarios, parsed with swagger-parser.
package io.ralraro.core

import io.ralraro.core.pattern.*
import io.ralraro.core.value.*
import io.ralraro.mock.ScenarioStub
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.parser.core.models.ParseOptions
import java.io.File

data class Operation(val path: String, val method: String, val responseCode: Int)

data class Row(val scenarioStub: ScenarioStub? = null)

/** Values taken from earlier responses (by the keys of the expected response) and put into later requests as $(key). */
data class Substitution(val store: Map<String, Value> = emptyMap()) {
    /** The store with the actual values at each key of the expected response, nested objects searched too. */
    fun upsertStoreUsing(expected: JSONObjectValue, actual: JSONObjectValue, resolver: Resolver): Substitution =
        Substitution(store + expected.jsonObject.keys.flatMap { key ->
            val (expectedValue, actualValue) = expected.jsonObject[key] to actual.jsonObject[key]
            when {
                expectedValue is JSONObjectValue && actualValue is JSONObjectValue -> upsertStoreUsing(expectedValue, actualValue, resolver).store.toList()
                actualValue != null -> listOf(key to actualValue)
                else -> emptyList()
            }
        })

    fun substitute(value: Value): Value = when (value) {
        is StringValue -> Regex("^\\$\\((.+)\\)$").find(value.string)?.let { store[it.groupValues[1]] } ?: value
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { substitute(it.value) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { substitute(it) })
        else -> value
    }

    private fun substitute(text: String): String = Regex("\\$\\(([^)]+)\\)").replace(text) { store[it.groupValues[1]]?.toStringLiteral() ?: it.value }

    /** The request with each $(key) in its path, query, headers and body replaced by the stored value. */
    fun substitute(request: HttpRequest): HttpRequest = request.copy(path = request.path?.let(::substitute),
        headers = request.headers.mapValues { substitute(it.value) }, body = substitute(request.body),
        queryParams = QueryParameters(request.queryParams.paramPairs.map { it.first to substitute(it.second) }))
}

data class NamedStub(val name: String, val stub: ScenarioStub)

data class Scenario(
    override val name: String,
    val httpRequestPattern: HttpRequestPattern,
    val httpResponsePattern: HttpResponsePattern,
    val resolver: Resolver = Resolver(),
    val exampleRow: Row? = null,
    override val ignoreFailure: Boolean = false
) : ScenarioDetailsForResult {
    val requestContentType: String? get() = httpRequestPattern.headersPattern.contentType
    val responseContentType: String? get() = httpResponsePattern.headersPattern.contentType
    fun resolveRequestSubstitutions(request: HttpRequest, substitution: Substitution): ReturnValue<HttpRequest> =
        HasValue(substitution.substitute(request))

    override val method: String get() = httpRequestPattern.method
    override val path: String get() = httpRequestPattern.httpPathPattern?.path ?: ""
    override val status: Int get() = httpResponsePattern.status
    val statusInDescription: String get() = status.toString()
    @get:JvmName("operationOfScenario")
    val operation: Operation get() = Operation(path, method, status)
    val defaultAPIDescription: String get() = "$method $path -> $status"
    val apiIdentifier: String get() = "$method $path"

    /** The keys that attribute selection (the `columns` query parameter) asks for. */
    fun fieldsToBeMadeMandatoryBasedOnAttributeSelection(queryParams: QueryParameters): Set<String> =
        queryParams.asMap()[loadRalraroConfigIfAvailableElseDefault().attributeSelectionQueryParamKey()]
            ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
    override fun testDescription(): String = "Scenario: $defaultAPIDescription"
    fun isA2xxScenario(): Boolean = status in 200..299
    fun resolvedResponseBodyPattern(): Pattern = httpResponsePattern.body.resolvedHop(resolver)
    fun matches(request: HttpRequest, response: HttpResponse): Result =
        httpRequestPattern.matches(request, resolver).takeIf { it is Result.Failure }
            ?: httpResponsePattern.matches(response, resolver)
    /** The request and response with each value that does not match the spec generated, and missing mandatory ones added. */
    fun fixRequestResponse(request: HttpRequest, response: HttpResponse, flagsBased: Boolean, isPartial: Boolean): Pair<HttpRequest, HttpResponse> {
        val generatedRequest = generateHttpRequest()
        val fixedRequest = request.copy(
            body = httpRequestPattern.body.fix(request.body, resolver),
            headers = httpRequestPattern.headersPattern.fix(request.headers, resolver) +
                generatedRequest.headers.filterKeys { name -> request.headers.keys.none { it.equals(name, true) } },
            queryParams = QueryParameters(httpRequestPattern.httpQueryParamPattern.fix(request.queryParams, resolver).paramPairs +
                generatedRequest.queryParams.paramPairs.filter { it.first !in request.queryParams.keys })
        )
        val fixedResponse = response.copy(status = status, headers = httpResponsePattern.headersPattern.fix(response.headers, resolver),
            body = httpResponsePattern.body.fix(response.body, resolver))
        return fixedRequest to fixedResponse
    }

    fun generateHttpResponse(): HttpResponse = httpResponsePattern.generateResponse(resolver)
    fun generateHttpRequest(): HttpRequest = httpRequestPattern.generate(resolver)
}

data class Feature(
    val scenarios: List<Scenario> = emptyList(),
    val name: String = "",
    val path: String = "",
    val specification: String? = null,
    val inlineNamedStubs: List<NamedStub> = emptyList(),
    val flagsBased: Boolean = false
) {
    val stubsFromExamples: Map<String, List<Pair<HttpRequest, HttpResponse>>>
        get() = inlineNamedStubs.groupBy { it.name }.mapValues { entry -> entry.value.map { it.stub.request to it.stub.response } }

    /** The schema example's content, its value fixed against the named schema: what matches is kept, the rest generated. */
    fun fixSchemaFlagBased(discriminatorBasedOn: String?, schemaBasedOn: String, value: Value): Value {
        val resolver = scenarios.firstOrNull()?.resolver ?: Resolver()
        return JSONObjectValue(listOfNotNull(discriminatorBasedOn?.let { "discriminatorBasedOn" to StringValue(it) }, "schemaBasedOn" to StringValue(schemaBasedOn),
            "value" to resolver.getPattern("($schemaBasedOn)").fix(value, resolver)).toMap())
    }

    fun matches(request: HttpRequest, response: HttpResponse): Boolean = scenarios.any { it.matches(request, response).isSuccess() }

    data class StubMatch(val scenario: Scenario, val result: Result)

    fun matchingStub(request: HttpRequest, response: HttpResponse): StubMatch {
        val results = scenarios.map { StubMatch(it, it.matches(request, response)) }
        return results.firstOrNull { it.result.isSuccess() }
            ?: throw ContractException(Results(results.map { it.result }).distinctReport().ifBlank { "No matching scenario found" })
    }

    /** How an example matches the spec: success if a scenario matches, else the failures of the scenarios of its own operation. */
    fun matchResult(request: HttpRequest, response: HttpResponse): Result {
        val sameOperation = scenarios.filter { scenario ->
            scenario.method.equals(request.method, true) && scenario.httpRequestPattern.httpPathPattern?.matches(request.path ?: "", scenario.resolver)?.isSuccess() == true
        }
        if (sameOperation.isEmpty()) return Result.Failure("No operation in the spec matches ${request.method} ${request.path}")
        val results = sameOperation.map { it.matches(request, response) }
        return results.firstOrNull { it.isSuccess() } ?: Results(results).toResultIfAny()
    }

    /** The scenario whose request matches, with the resolver changed by [updateResolver]. */
    fun identifierMatchingScenario(request: HttpRequest, updateResolver: (Resolver) -> Resolver): Scenario? =
        scenarios.firstOrNull { it.httpRequestPattern.matches(request, updateResolver(it.resolver)).isSuccess() }

    fun identifierMatchingScenario(request: HttpRequest, response: HttpResponse): Scenario? =
        scenarios.firstOrNull {
            it.method.equals(request.method, true) && it.httpRequestPattern.httpPathPattern?.matches(request.path ?: "", it.resolver)?.isSuccess() == true &&
                it.status == response.status
        }
}

fun isContractFile(path: String): Boolean = File(path).let { file ->
    file.extension.lowercase() in setOf("yaml", "yml") || (file.extension.lowercase() == "json" && file.isFile && file.readText().contains("\"openapi\""))
}

fun parseContractFileToFeature(file: File, strictMode: Boolean = false, lenient: Boolean = false, flagsBased: Boolean = false, overlayContent: String = ""): Feature =
    parseContractFileToFeature(file.path, strictMode, lenient, flagsBased, overlayContent)

/** The spec at [path], with the overlay's actions applied where one is given. */
fun parseContractFileToFeature(path: String, strictMode: Boolean = false, lenient: Boolean = false, flagsBased: Boolean = false, overlayContent: String = ""): Feature {
    val file = File(path)
    if (!file.exists()) throw ContractException("File ${file.canonicalPath} does not exist")
    val content = io.ralraro.conversions.OpenApiSpecification.applyOverlay(file.readText(), overlayContent)
    val result = OpenAPIParser().readContents(content, null, ParseOptions().apply { isResolve = true })
    val openApi = result.openAPI ?: throw ContractException("Could not parse ${file.canonicalPath}: ${result.messages.joinToString()}")
    return OpenApiToFeature(openApi).toFeature(file, flagsBased)
}

private class OpenApiToFeature(val openApi: OpenAPI) {
    val patterns: Map<String, Pattern> = openApi.components?.schemas.orEmpty().mapKeys { "(${it.key})" }
        .mapValues { (name, schema) -> toPattern(schema).let { if (it is JSONObjectPattern) it.copy(typeAlias = name) else it } }
    val resolver = Resolver(newPatterns = patterns)

    fun toFeature(file: File, flagsBased: Boolean): Feature {
        val stubs = mutableListOf<NamedStub>()
        val scenarios = openApi.paths.orEmpty().flatMap { (path, item) ->
            item.readOperationsMap().flatMap { (httpMethod, operation) ->
                val method = httpMethod.name
                val parameters = (item.parameters.orEmpty() + operation.parameters.orEmpty())
                val pathParams = parameters.filter { it.`in` == "path" }.associate { it.name to toPattern(it.schema) }
                val query = parameters.filter { it.`in` == "query" }.associate { (if (it.required == true) it.name else "${it.name}?") to toPattern(it.schema) }
                val headers = parameters.filter { it.`in` == "header" }.associate { (if (it.required == true) it.name else "${it.name}?") to toPattern(it.schema) }
                val requestMedia = operation.requestBody?.content?.entries?.firstOrNull()
                val requestBody = requestMedia?.value?.schema?.let { toPattern(it) } ?: NoBodyPattern
                val requestPattern = HttpRequestPattern(method, HttpPathPattern.from(path, pathParams), HttpHeadersPattern(headers, requestMedia?.key),
                    HttpQueryParamPattern(query), requestBody)
                operation.responses.orEmpty().filterKeys { it.toIntOrNull() != null }.map { (status, response) ->
                    val media = response.content?.entries?.firstOrNull()
                    val responsePattern = HttpResponsePattern(status.toInt(),
                        HttpHeadersPattern(response.headers.orEmpty().mapValues { toPattern(it.value.schema) }.mapKeys { "${it.key}?" }, media?.key),
                        media?.value?.schema?.let { toPattern(it) } ?: NoBodyPattern)
                    val responseExamples = media?.value?.examples.orEmpty()
                    responseExamples.forEach { (exampleName, example) ->
                        val request = HttpRequest(method, path.split("/").joinToString("/") { segment ->
                            if (segment.startsWith("{")) parameters.firstOrNull { it.name == segment.removeSurrounding("{", "}") }
                                ?.examples?.get(exampleName)?.value?.toString() ?: segment else segment
                        }, listOfNotNull(requestMedia?.key?.let { "Content-Type" to it }).toMap() + parameters.filter { it.`in` == "header" }
                            .mapNotNull { p -> p.examples?.get(exampleName)?.value?.let { p.name to it.toString() } },
                            requestMedia?.value?.examples?.get(exampleName)?.value?.let { toValue(nativeOf(it)) } ?: NoBodyValue,
                            QueryParameters(parameters.filter { it.`in` == "query" }.mapNotNull { p -> p.examples?.get(exampleName)?.value?.let { p.name to it.toString() } }))
                        val responseValue = HttpResponse(status.toInt(), listOfNotNull(media?.key?.let { "Content-Type" to it }).toMap(),
                            example.value?.let { toValue(nativeOf(it)) } ?: NoBodyValue)
                        stubs.add(NamedStub(exampleName, ScenarioStub(request, responseValue)))
                    }
                    Scenario(operation.summary ?: "$method $path", requestPattern, responsePattern, resolver)
                }
            }
        }
        return Feature(scenarios, openApi.info?.title ?: file.nameWithoutExtension, file.path, file.path, stubs, flagsBased)
    }

    private fun nativeOf(value: Any?): Any? = when (value) {
        is com.fasterxml.jackson.databind.JsonNode -> com.fasterxml.jackson.databind.ObjectMapper().convertValue(value, Any::class.java)
        else -> value
    }

    fun toPattern(schema: Schema<*>?): Pattern {
        if (schema == null) return AnythingPattern
        schema.`$ref`?.let { return DeferredPattern("(${it.substringAfterLast("/")})") }
        val pattern: Pattern = when {
            schema.oneOf != null -> AnyPattern(schema.oneOf.map { toPattern(it) }, discriminatorProperty = schema.discriminator?.propertyName)
            schema.anyOf != null -> AnyPattern(schema.anyOf.map { toPattern(it) })
            schema.allOf != null -> JSONObjectPattern(schema.allOf.map { toPattern(it).resolvedHop(Resolver(newPatterns = patternsSoFar())) }
                .filterIsInstance<JSONObjectPattern>().flatMap { it.pattern.entries }.associate { it.key to it.value })
            schema.types?.contains("array") == true || schema.type == "array" -> ListPattern(toPattern(schema.items))
            schema.types?.contains("object") == true || schema.type == "object" || schema.properties != null ->
                JSONObjectPattern(schema.properties.orEmpty().entries.associate { (key, value) ->
                    (if (schema.required.orEmpty().contains(key)) key else "$key?") to toPattern(value)
                })
            schema.type == "integer" || schema.types?.contains("integer") == true ->
                NumberPattern(isInteger = true, minimum = schema.minimum?.toDouble(), maximum = schema.maximum?.toDouble())
            schema.type == "number" || schema.types?.contains("number") == true ->
                NumberPattern(minimum = schema.minimum?.toDouble(), maximum = schema.maximum?.toDouble())
            schema.type == "boolean" || schema.types?.contains("boolean") == true -> BooleanPattern()
            schema.type == "string" || schema.types?.contains("string") == true ->
                StringPattern(enum = schema.enum.orEmpty().map { it.toString() }, regex = schema.pattern, format = schema.format)
            else -> AnythingPattern
        }
        return if (schema.nullable == true) AnyPattern(listOf(NullPattern, pattern)) else pattern
    }

    private fun patternsSoFar(): Map<String, Pattern> = openApi.components?.schemas.orEmpty().mapKeys { "(${it.key})" }
        .mapValues { if (it.value.allOf != null) AnythingPattern else toPattern(it.value) }
}

/** What a test result says about its scenario. */
interface ScenarioDetailsForResult {
    val ignoreFailure: Boolean
    val method: String
    val name: String
    val path: String
    val status: Int
    fun testDescription(): String
    fun operationDescription(): String = "$method $path -> $status"
    fun failureReportSubHeading(): String = "In scenario \"${testDescription()}\""
    fun getOperation(): Operation = Operation(path, method, status)
}
