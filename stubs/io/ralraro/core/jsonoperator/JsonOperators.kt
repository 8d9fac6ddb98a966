// Stand-in for the core library: views of requests and responses as JSON trees that can be read by path.
package io.ralraro.core.jsonoperator

import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.QueryParameters
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.*
import io.ralraro.mock.ScenarioStub

sealed class PathSegment {
    abstract val internalPointerRepresentation: String

    data class Key(val key: String, override val internalPointerRepresentation: String) : PathSegment()
    data class Index(val index: Int) : PathSegment() {
        override val internalPointerRepresentation: String get() = index.toString()
    }

    companion object {
        /** Parses a dotted path such as `request.body.items[0].name`. */
        fun parsePath(path: String): ReturnValue<List<PathSegment>> {
            if (path.isBlank()) return HasValue(emptyList())
            val segments = path.split(".").flatMap { part ->
                val name = part.substringBefore("[")
                if (name.isEmpty() && !part.startsWith("[")) return HasFailure("Empty segment in path '$path'")
                val indexes = Regex("\\[(\\d+)]").findAll(part).map { Index(it.groupValues[1].toInt()) }.toList()
                listOfNotNull(name.takeIf { it.isNotEmpty() }?.let { Key(it, it) }) + indexes
            }
            return HasValue(segments)
        }
    }
}

/** The value found at a path, or nothing. */
class OptionalValue(private val value: Value?) {
    fun getOrNull(): Value? = value
}

interface JsonOperator {
    fun toValue(): Value
    fun get(path: List<PathSegment>): ReturnValue<OptionalValue> {
        var current: Value? = toValue()
        for (segment in path) {
            current = when (segment) {
                is PathSegment.Key -> (current as? JSONObjectValue)?.jsonObject?.entries?.firstOrNull { it.key.equals(segment.key, true) }?.value
                is PathSegment.Index -> (current as? JSONArrayValue)?.list?.getOrNull(segment.index)
            } ?: return HasValue(OptionalValue(null))
        }
        return HasValue(OptionalValue(current))
    }
}

private fun QueryParameters.toJson() = JSONObjectValue(asValueMap())
private fun Map<String, String>.toJson() = JSONObjectValue(mapValues { StringValue(it.value) })

class RequestOperator(val request: HttpRequest, private val pathParams: Map<String, Value>) : JsonOperator {
    override fun toValue(): Value = JSONObjectValue(mapOf(
        "method" to StringValue(request.method ?: ""), "url" to StringValue(request.path ?: ""),
        "path" to JSONObjectValue(pathParams), "query" to request.queryParams.toJson(),
        "header" to request.headers.toJson(), "body" to request.body
    ))

    companion object {
        fun from(request: HttpRequest, httpPathPattern: HttpPathPattern, resolver: Resolver): RequestOperator =
            RequestOperator(request, runCatching { httpPathPattern.toMapIndexed(request.path ?: "", resolver) }.getOrDefault(emptyMap()))
    }
}

class ResponseOperator(val response: HttpResponse) : JsonOperator {
    override fun toValue(): Value = JSONObjectValue(mapOf(
        "statusCode" to NumberValue(response.status), "header" to response.headers.toJson(), "body" to response.body
    ))

    companion object {
        fun from(response: HttpResponse): ResponseOperator = ResponseOperator(response)
    }
}

class RequestResponseOperator(val requestOperator: RequestOperator, val responseOperator: ResponseOperator) : JsonOperator {
    override fun toValue(): Value = JSONObjectValue(mapOf("request" to requestOperator.toValue(), "response" to responseOperator.toValue()))

    fun finalizeToScenarioStub(): ReturnValue<ScenarioStub> = HasValue(ScenarioStub(requestOperator.request, responseOperator.response))
}

object RootMutableJsonOperator {
    fun finalizeValue(value: ReturnValue<OptionalValue>): ReturnValue<OptionalValue> = value
}
