// Stand-in for the core library: HTTP request/response values and their patterns.
package io.ralraro.core

import io.ralraro.core.pattern.*
import io.ralraro.core.value.*

enum class BreadCrumb(val value: String) {
    PATH("PATH"), QUERY("QUERY"), HEADER("HEADER"), BODY("BODY"), PARAMETERS("PARAMETERS"),
    RESPONSE("RESPONSE"), REQUEST("REQUEST"), PARAM_QUERY("PARAMETERS.QUERY"), PARAM_HEADER("PARAMETERS.HEADER"),
    PARAM_PATH("PARAMETERS.PATH");

    fun lowercase(): String = value.lowercase()
    fun with(child: String?): Crumb = Crumb("$value.$child")
    operator fun plus(other: BreadCrumb): Crumb = Crumb("$value.${other.value}")
    override fun toString(): String = value

    data class Crumb(val value: String)
}

data class QueryParameters(val paramPairs: List<Pair<String, String>> = emptyList()) {
    constructor(map: Map<String, String>) : this(map.toList())
    val keys: Set<String> get() = paramPairs.map { it.first }.toSet()
    val size: Int get() = paramPairs.size
    fun isNotEmpty(): Boolean = paramPairs.isNotEmpty()
    fun containsKey(key: String): Boolean = key in keys
    fun asMap(): Map<String, String> = paramPairs.toMap()
    fun asValueMap(): Map<String, Value> = paramPairs.toMap().mapValues { StringValue(it.value) }
    fun asJsonMap(): JSONObjectValue = JSONObjectValue(asValueMap())
    fun getValues(key: String): List<String> = paramPairs.filter { it.first == key }.map { it.second }
}

data class HttpRequest(
    val method: String? = null,
    val path: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue,
    val queryParams: QueryParameters = QueryParameters()
) {
    fun updateBody(body: Value): HttpRequest = copy(body = body)
    val generality: Generality get() = Generality(java.math.BigInteger.valueOf(
        (listOf(body) + headers.values.map(::StringValue) + queryParams.asValueMap().values).sumOf { it.generality() }.toLong()))
    fun isRequestExpectingAcceptedResponse(): Boolean =
        headers.entries.any { it.key.equals("Prefer", true) && it.value.contains("respond-async", true) }
    fun toJSON(): JSONObjectValue = JSONObjectValue(listOfNotNull(
        method?.let { "method" to StringValue(it) },
        path?.let { "path" to StringValue(it) },
        ("query" to JSONObjectValue(queryParams.asValueMap())).takeIf { queryParams.isNotEmpty() },
        ("headers" to JSONObjectValue(headers.mapValues { StringValue(it.value) })).takeIf { headers.isNotEmpty() },
        ("body" to body).takeIf { body !is NoBodyValue }
    ).toMap())
    fun toLogString(): String = "$method $path\n${headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }}\n\n${body.toStringLiteral()}"
}

data class HttpResponse(
    val status: Int = 0,
    val headers: Map<String, String> = emptyMap(),
    val body: Value = NoBodyValue
) {
    constructor(status: Int, body: String, headers: Map<String, String> = emptyMap()) : this(status, headers, parsedValue(body))

    fun updateBody(body: Value): HttpResponse = copy(body = body)
    fun toJSON(): JSONObjectValue = JSONObjectValue(listOfNotNull(
        "status" to NumberValue(status),
        ("headers" to JSONObjectValue(headers.mapValues { StringValue(it.value) })).takeIf { headers.isNotEmpty() },
        ("body" to body).takeIf { body !is NoBodyValue }
    ).toMap())
    fun toLogString(): String = "$status\n${headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }}\n\n${body.toStringLiteral()}"

    companion object {
        val EMPTY = HttpResponse(0)
        val OK = HttpResponse(200)
        fun ok(body: String) = HttpResponse(200, body)
        fun ok(body: Value) = HttpResponse(200, emptyMap(), body)
    }
}


object NoBodyPattern : Pattern {
    override val pattern: Any get() = "(nobody)"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData == null || sampleData is NoBodyValue || sampleData == EmptyString) Result.Success()
        else Result.Failure("Expected no body, actual was ${sampleData.displayableValue()}")
    override fun generate(resolver: Resolver): Value = NoBodyValue
}

data class URLPathSegmentPattern(override val pattern: Pattern, val key: String? = null, override val typeAlias: String? = null) : Pattern {
    override fun matches(sampleData: Value?, resolver: Resolver): Result = pattern.matches(sampleData, resolver)
    override fun generate(resolver: Resolver): Value = pattern.generate(resolver)
    override fun parse(value: String, resolver: Resolver): Value = pattern.parse(value, resolver)
}

data class HttpPathPattern(val pathSegmentPatterns: List<URLPathSegmentPattern>, val path: String) {
    fun matches(path: String, resolver: Resolver): Result {
        val parts = path.trim('/').split("/").filter { it.isNotEmpty() }
        if (parts.size != pathSegmentPatterns.size) return Result.Failure("Path $path does not match ${this.path}")
        val failures = pathSegmentPatterns.zip(parts).mapNotNull { (segment, part) ->
            val value = runCatching { segment.parse(part, resolver) }.getOrElse { return Result.Failure("Path segment $part does not match ${this.path}") }
            segment.matches(value, resolver).takeIf { it is Result.Failure }?.breadCrumb(segment.key ?: part) as? Result.Failure
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    fun toInternalPath(): String = path
    fun <T> onPatterns(block: (List<URLPathSegmentPattern>) -> T): T = block(pathSegmentPatterns)

    fun extractPatternToMap(path: String, resolver: Resolver): Map<URLPathSegmentPattern, Value> =
        pathSegmentPatterns.zip(path.trim('/').split("/")).filter { it.first.key != null }
            .associate { (segment, part) -> segment to runCatching { segment.parse(part, resolver) }.getOrElse { StringValue(part) } }

    fun extractPathParams(path: String, resolver: Resolver): Map<String, Value> =
        pathSegmentPatterns.zip(path.trim('/').split("/")).filter { it.first.key != null }.associate { it.first.key!! to StringValue(it.second) }

    fun toMapIndexed(path: String, resolver: Resolver): Map<String, Value> =
        extractPatternToMap(path, resolver).mapKeys { it.key.key!! }

    fun generate(resolver: Resolver): String = "/" + pathSegmentPatterns.joinToString("/") { segment ->
        if (segment.key == null) (segment.pattern as ExactValuePattern).pattern.toStringLiteral() else
            (resolver.dictionaryValue("PARAMETERS.PATH", segment.key) ?: segment.generate(resolver.under(segment.key))).toStringLiteral()
    }

    companion object {
        fun from(path: String, parameters: Map<String, Pattern> = emptyMap()): HttpPathPattern = HttpPathPattern(
            path.trim('/').split("/").filter { it.isNotEmpty() }.map { segment ->
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    val name = segment.removeSurrounding("{", "}")
                    URLPathSegmentPattern(parameters[name] ?: StringPattern(), name)
                } else URLPathSegmentPattern(ExactValuePattern(StringValue(segment)))
            }, path)
    }
}

data class HttpHeadersPattern(val pattern: Map<String, Pattern> = emptyMap(), val contentType: String? = null) {
    fun matches(headers: Map<String, String>, resolver: Resolver): Result {
        val lower = headers.mapKeys { it.key.lowercase() }
        val failures = pattern.mapNotNull { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val value = lower[name.lowercase()]
            when {
                value == null && key.endsWith("?") -> null
                value == null -> Result.Failure("Expected header named \"$name\" was missing", breadCrumb = name)
                else -> valuePattern.matchesString(value, resolver).breadCrumb(name) as? Result.Failure
            }
        }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    /** The headers with each value that fails its pattern generated; other headers are kept. */
    fun fix(headers: Map<String, String>, resolver: Resolver): Map<String, String> = headers.mapValues { (name, value) ->
        pattern.entries.firstOrNull { withoutOptionality(it.key).equals(name, true) }?.value?.fixString(name, value, resolver) ?: value }
}

private fun Pattern.matchesString(value: String, resolver: Resolver): Result =
    matches(runCatching { parse(value, resolver) }.getOrElse { StringValue(value) }, resolver)

private fun Pattern.fixString(name: String, value: String, resolver: Resolver): String =
    value.takeIf { matchesString(it, resolver).isSuccess() } ?: generate(resolver.under(name)).toStringLiteral()

data class HttpQueryParamPattern(val queryPatterns: Map<String, Pattern> = emptyMap()) {
    fun matches(queryParams: QueryParameters, resolver: Resolver): Result {
        val failures = queryPatterns.mapNotNull { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val value = queryParams.asMap()[name]
            when {
                value == null && key.endsWith("?") -> null
                value == null -> Result.Failure("Expected query parameter named \"$name\" was missing", breadCrumb = name)
                else -> valuePattern.matchesString(value, resolver).breadCrumb(name) as? Result.Failure
            }
        } + queryParams.keys.filter { it !in queryPatterns && "$it?" !in queryPatterns }
            .map { Result.Failure("Query parameter named \"$it\" was unexpected", breadCrumb = it) }
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    /** The parameters with each value that fails its pattern generated, and unexpected ones dropped. */
    fun fix(queryParams: QueryParameters, resolver: Resolver): QueryParameters = QueryParameters(queryParams.paramPairs.mapNotNull { (name, value) ->
        (queryPatterns[name] ?: queryPatterns["$name?"])?.let { name to it.fixString(name, value, resolver) } })
}

data class HttpRequestPattern(
    val method: String,
    val httpPathPattern: HttpPathPattern?,
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val httpQueryParamPattern: HttpQueryParamPattern = HttpQueryParamPattern(),
    val body: Pattern = NoBodyPattern
) {
    fun matches(request: HttpRequest, resolver: Resolver): Result {
        if (!method.equals(request.method, ignoreCase = true)) return Result.Failure("Method ${request.method} does not match $method", breadCrumb = "METHOD")
        val pathResult = httpPathPattern?.matches(request.path ?: "", resolver) ?: Result.Success()
        if (pathResult is Result.Failure) return pathResult.breadCrumb("PATH")
        val failures = listOf(
            headersPattern.matches(request.headers, resolver.withUnexpectedKeysIgnored()).breadCrumb("HEADERS"),
            httpQueryParamPattern.matches(request.queryParams, resolver).breadCrumb("QUERY"),
            body.matches(request.body, resolver).breadCrumb("BODY")
        ).filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures).breadCrumb("REQUEST")
    }

    fun generate(resolver: Resolver): HttpRequest = HttpRequest(
        method, httpPathPattern?.generate(resolver),
        headersPattern.pattern.filterKeys { !it.endsWith("?") }.mapValues {
            (resolver.dictionaryValue("PARAMETERS.HEADER", it.key) ?: it.value.generate(resolver.under(it.key))).toStringLiteral() },
        body.generate(resolver),
        QueryParameters(httpQueryParamPattern.queryPatterns.filterKeys { !it.endsWith("?") }.mapValues {
            (resolver.dictionaryValue("PARAMETERS.QUERY", it.key) ?: it.value.generate(resolver.under(it.key))).toStringLiteral() })
    )
}

data class HttpResponsePattern(val status: Int, val headersPattern: HttpHeadersPattern = HttpHeadersPattern(), val body: Pattern = NoBodyPattern) {
    fun matches(response: HttpResponse, resolver: Resolver): Result {
        if (response.status != status) return Result.Failure("Expected status $status, actual was ${response.status}", breadCrumb = "STATUS", failureReason = FailureReason.StatusMismatch)
        val failures = listOf(
            headersPattern.matches(response.headers, resolver.withUnexpectedKeysIgnored()).breadCrumb("HEADERS"),
            body.matches(response.body, resolver).breadCrumb("BODY")
        ).filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures).breadCrumb("RESPONSE")
    }

    fun generateResponse(resolver: Resolver): HttpResponse = HttpResponse(
        status, headersPattern.pattern.filterKeys { !it.endsWith("?") }.mapValues { it.value.generate(resolver.under(it.key)).toStringLiteral() } +
            listOfNotNull(headersPattern.contentType?.let { "Content-Type" to it }), body.generate(resolver))
}

fun Resolver.withUnexpectedKeysIgnored(): Resolver = copy(defaultKeyCheck = DefaultKeyCheckImpl(noPatternKeyCheck, IgnoreUnexpectedKeys))

typealias NoBodyValue = io.ralraro.core.value.NoBodyValue

/** How general a request is: the more pattern tokens it holds, the higher its score. */
data class Generality(val combinedScore: java.math.BigInteger)
