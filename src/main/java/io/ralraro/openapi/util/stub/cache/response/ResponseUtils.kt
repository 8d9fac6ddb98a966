/*
 * Pure helpers that turn request paths into storage keys and response bodies into merged, filtered
 * or error responses. No state is kept between calls. Key helpers fall back to "id" whenever a
 * pattern or schema gives no better name. Several functions only delegate to another under a
 * second name, so changing one also changes its alias.
 */
package io.ralraro.openapi.util.stub.cache.response

import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.stub.ResponseDetails

/** Helpers that the virtual service's handlers share to key, merge and shape cached responses. */
object ResponseUtils {
    /**
     * The fallback key for every resource-id and body-key lookup below.
     */
    private const val DEFAULT_ID_KEY = "id"

    /**
     * A null path gives an empty list, and empty segments from leading, trailing or doubled
     * slashes are dropped, so "/items//2/" gives [items, 2].
     */
    fun pathSegments(path: String?): List<String> = path.orEmpty().split("/").filter { it.isNotBlank() }

    fun pathSegmentsFromValue(path: String?): List<String> = pathSegments(path)

    /**
     * Splits off the last segment. "/items/2" gives ("/items", "2"), "/items" gives ("/",
     * "items"), and an empty path gives ("/", "").
     */
    fun urlParts(request: HttpRequest): Pair<String, String> = pathSegments(request.path).let { segments ->
        "/" + segments.dropLast(1).joinToString("/") to segments.lastOrNull().orEmpty()
    }

    /** The collection a request is about: its first path segment. */
    fun resourcePath(request: HttpRequest): String = "/" + pathSegments(request.path).firstOrNull().orEmpty()

    /**
     * Like requestKey below, this is resourcePath itself. "/items/2" and "/items" both give
     * "/items", and an empty path gives "/".
     */
    fun requestPath(request: HttpRequest): String = resourcePath(request)

    fun requestKey(request: HttpRequest): String = resourcePath(request)

    /**
     * The same pair as urlParts.
     */
    fun requestKeys(request: HttpRequest): Pair<String, String> = urlParts(request)

    /** Only successful responses to requests other than DELETE are kept in the store. */
    fun isExcluded(response: HttpResponse, method: String?): Boolean = response.status !in 200..299 || method == "DELETE"

    /**
     * Literal segments have a null key, so only the names of path parameters remain, in path
     * order. A null pattern gives an empty list.
     */
    private fun pathParameterNames(pattern: HttpPathPattern?): List<String> = pattern?.pathSegmentPatterns.orEmpty().mapNotNull { it.key }

    /**
     * The last path parameter names the resource, so "/items/{id}" gives "id" and
     * "/shops/{shop}/items/{item}" gives "item". A path with no parameters gives "id".
     */
    fun resourceIdKeyOf(pattern: HttpRequestPattern): String = pathParameterNames(pattern.httpPathPattern).lastOrNull() ?: DEFAULT_ID_KEY

    /**
     * resourceIdKey and patternKey both return this same value.
     */
    fun resourceIdKey(pattern: HttpRequestPattern): String = resourceIdKeyOf(pattern)

    fun patternKey(pattern: HttpRequestPattern): String = resourceIdKeyOf(pattern)

    fun resourceKey(scenario: Scenario): String = identifierKeyName(scenario)

    fun bodyKey(scenario: Scenario): String = identifierKeyName(scenario)

    /** The key that identifies a resource in a response body: `id` when the schema has it, else its first key. */
    fun identifierKeyName(scenario: Scenario): String {
        // Key names are passed through withoutOptionality before comparing. A response body that
        // does not resolve to a JSON object gives no keys.
        val keys = (scenario.resolvedResponseBodyPattern() as? JSONObjectPattern)?.pattern?.keys.orEmpty().map(::withoutOptionality)
        // Checked in order: an exact "id", then the first key ending in "Id" in any case, then
        // "id" even if the schema lacks it. Keys [name, orderId] give "orderId", and [name] gives
        // "id".
        return keys.firstOrNull { it == DEFAULT_ID_KEY } ?: keys.firstOrNull { it.endsWith("Id", ignoreCase = true) } ?: DEFAULT_ID_KEY
    }

    /**
     * A scenario without a path pattern gives an empty map.
     */
    fun pathParameters(request: HttpRequest, scenario: Scenario): Map<String, Value> =
        scenario.httpRequestPattern.httpPathPattern?.extractPathParams(request.path.orEmpty(), scenario.resolver).orEmpty()

    /**
     * Map plus keeps the right-hand value, so a path parameter overrides a query parameter of the
     * same name.
     */
    fun requestParams(request: HttpRequest, scenario: Scenario): Map<String, Value> =
        request.queryParams.asValueMap() + pathParameters(request, scenario)

    fun responseSchema(responseDetails: ResponseDetails?): JSONObjectPattern? = jsonResponsePattern(responseDetails)

    /**
     * Null details or a null body pattern give null.
     */
    fun jsonResponsePattern(responseDetails: ResponseDetails?): JSONObjectPattern? {
        val pattern = responseDetails?.responseBodyPattern ?: return null
        // A missing resolver falls back to a new Resolver(). A pattern that does not resolve to a
        // JSONObjectPattern gives null.
        return pattern.resolvedHop(responseDetails.resolver ?: Resolver()) as? JSONObjectPattern
    }

    /** The keys of [second] that are not excluded, overlaid by those of [first]. */
    fun mergeJsonBodies(first: JSONObjectValue, second: Value, excluded: Set<String> = emptySet()): Map<String, Value> =
        (second as? JSONObjectValue)?.jsonObject.orEmpty().filterKeys { it !in excluded } + first.jsonObject

    /** The stub's response, with the request's values for the keys that the response schema declares. */
    fun mergeMandatoryKeys(
        request: JSONObjectValue, response: JSONObjectValue, responsePattern: JSONObjectPattern, resolver: Resolver,
        nonPatchableKeys: Set<String> = emptySet()
    ): Map<String, Value> {
        // The schema's keys, each passed through withoutOptionality, so they can be compared with
        // plain request keys.
        val schemaKeys = responsePattern.pattern.keys.map(::withoutOptionality).toSet()
        // Request values win over response values, but only for keys in the schema and not in
        // nonPatchableKeys. Response {id:1,name:a}, request {name:b,x:9} and schema {id,name} give
        // {id:1,name:b}.
        return response.jsonObject + request.jsonObject.filterKeys { it in schemaKeys && it !in nonPatchableKeys }
    }

    /** The generated entry's keys, each taken from the resource where the resource has it (and it is patchable). */
    fun patchedEntries(
        resource: JSONObjectValue, generated: JSONObjectValue, schema: Pattern, resolver: Resolver,
        nonPatchableKeys: Set<String> = emptySet()
    ): Map<String, Value> = generated.jsonObject.mapValues { (key, value) ->
        resource.jsonObject[key]?.takeIf { key !in nonPatchableKeys } ?: value
    } + resource.jsonObject.filterKeys { it !in generated.jsonObject && it !in nonPatchableKeys }

    /**
     * requiredKeys acts as the key selection of responseWithBody, so an empty set keeps the body
     * whole.
     */
    fun applyResponseValue(response: HttpResponse, value: Value, requiredKeys: Set<String>): HttpResponse = responseWithBody(response, value, requiredKeys)

    /** The response with [body]; keys that attribute selection does not ask for are left out of objects. */
    fun responseWithBody(response: HttpResponse, body: Value, fieldsToBeMadeOptional: Set<String>): HttpResponse =
        response.copy(body = selectKeys(body, fieldsToBeMadeOptional))

    /**
     * Works through the cases in order.
     */
    private fun selectKeys(value: Value, keys: Set<String>): Value = when {
        // An empty set means no selection, so the value is returned unchanged.
        keys.isEmpty() -> value
        // Filters only the top level; nested objects keep all their keys.
        value is JSONObjectValue -> JSONObjectValue(value.jsonObject.filterKeys { it in keys })
        // Arrays are filtered item by item, so keys {id} turn [{id:1,name:a}] into [{id:1}].
        value is JSONArrayValue -> JSONArrayValue(value.list.map { selectKeys(it, keys) })
        else -> value
    }

    /**
     * Returns the response unchanged when its body is not a JSON object.
     */
    fun withResourceId(response: HttpResponse, resourceId: Value, resourceIdKey: String, resolver: Resolver): HttpResponse {
        val body = response.body as? JSONObjectValue ?: return response
        // The id is added, or replaces any existing value under the same key.
        return response.copy(body = JSONObjectValue(body.jsonObject + (resourceIdKey to resourceId)))
    }

    /**
     * Always a JSON body {"error": message} with a JSON Content-Type, under whatever status is
     * passed in.
     */
    fun errorResponse(responsePattern: Pattern, scenario: Scenario, message: String, status: Int): HttpResponse =
        HttpResponse(status, JSONObjectValue(mapOf("error" to StringValue(message))).toStringLiteral(), mapOf("Content-Type" to "application/json"))

    @Suppress("UNCHECKED_CAST")
    fun <T> extensionOf(scenario: Scenario, name: String, default: T, type: Class<*>): T = default

    /**
     * Builds the same value as monitorLink.
     */
    fun buildHeaderValue(path: String, resourceValue: String?, requestId: String): String = monitorLink(path, resourceValue, requestId)

    /**
     * Path "/items/", title "pen" and id "42" give "</items/monitor/42>;rel=related;title=pen". A
     * null resourceValue leaves the title empty.
     */
    fun monitorLink(path: String, resourceValue: String?, exchangeId: String): String =
        "<${path.trimEnd('/')}/monitor/$exchangeId>;rel=related;title=${resourceValue.orEmpty()}"

    fun missingDetailsError(): ContractException = ContractException("No success response is declared for this operation")

    fun responseDetailsCannotBeNull(): ContractException = ContractException("Response details cannot be null")
}
