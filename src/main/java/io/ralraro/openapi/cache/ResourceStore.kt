/*
 * Caches JSON resource bodies in memory by request path, with each entry tagged by the field that
 * identifies it, beside a set of one-pair maps holding the identifier values in use.
 * generateUniqueValue reads that set to avoid values already taken, and removals release them.
 * Lookups match entries by path and by top-level body fields compared as string literals. One
 * ReentrantLock guards the shared state, and because it is re-entrant, methods that hold it can
 * call each other.
 */
package io.ralraro.openapi.cache

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ResourceStore {
    companion object {
        /**
         * Returns the literal found at path, or an empty string when nothing matches.
         */
        fun readString(path: String, body: JSONObjectValue): String =
            body.findFirstChildByPath(path)?.toStringLiteral().orEmpty()
    }

    private val entries = mutableListOf<CachedResponse>()
    /**
     * Each element is a one-pair map from identifier field to value, so equal values under
     * different fields stay distinct.
     */
    private val uniqueKeyValues = mutableSetOf<Map<String, Value>>()
    private val lock = ReentrantLock()

    fun resourceIdFor(path: String): String {
        // Reads the identifier field of the first entry on the path; a missing entry or a blank
        // field fails with IllegalArgumentException.
        val resourceId = lock.withLock { entries.firstOrNull { it.path == path } }?.resourceIdKey?.takeIf { it.isNotBlank() }
        require(resourceId != null) { "Resource ID key cannot be empty for path '$path'" }
        return resourceId
    }

    fun generateUniqueValue(key: String, value: Value, resolver: Resolver): Value {
        val maxAttempts = 100_000
        // Taken values are read once under the lock; generation then runs without it.
        val existingValues = lock.withLock { valuesForKey(key) }
        // A StringValue is swapped for a random UUID before the first check; other values are
        // tried as given, then regenerated from their pattern.
        var candidate = when (value) {
            is StringValue -> generateValue(value, resolver)
            else -> value
        }

        repeat(maxAttempts) {
            if (candidate.toStringLiteral() !in existingValues) return candidate
            candidate = generateValue(candidate, resolver)
        }
        throw IllegalStateException("Unable to generate a unique ID for key '$key' after $maxAttempts attempts.")
    }

    fun addResource(path: String, body: JSONObjectValue, keyValues: Map<String, Value>) {
        lock.withLock {
            require(keyValues.size <= 1) {
                "Resource identifier should only contain one key-value pair, but found ${keyValues.size} pairs."
            }
            // With empty keyValues, findResource matches any entry on the path, so nothing is
            // added if one exists; otherwise keys.single() throws NoSuchElementException.
            val alreadyExists = findResource(path, keyValues) != null
            if (!alreadyExists) {
                entries += CachedResponse(path, body, keyValues.keys.single())
                uniqueKeyValues += keyValues
            }
        }
    }

    fun addResourceChecked(path: String, body: JSONObjectValue, keyValues: Map<String, Value>, checkValues: Map<String, Value>) {
        lock.withLock {
            for ((key, value) in checkValues) {
                // A check passes only if some entry, on any path, uses key as its identifier field
                // and holds a top-level value of the same class and literal there.
                val exists = entries.any { cached ->
                    if (cached.resourceIdKey != key) return@any false
                    val found = cached.responseBody.jsonObject[key] ?: return@any false
                    found.javaClass == value.javaClass &&
                        found.toStringLiteral() == value.toStringLiteral()
                }
                require(exists) {
                    "No existing resource found for key '$key' with value '${value.toStringLiteral()}'"
                }
            }
            addResource(path, body, keyValues)
        }
    }

    fun recordExchange(path: String, body: JSONObjectValue, response: HttpResponse, request: HttpRequest, resolver: Resolver, key: String): Value {
        lock.withLock {
            // A missing field falls back to an empty string, and the new value only has to differ
            // from that.
            val previous: Value = (body.findFirstChildByPath(key) ?: emptyString)
            val uniqueValue = generateDifferentValue(previous, resolver)
            // Throws ClassCastException when the request body is not a JSON object.
            val requestBody = request.body as JSONObjectValue
            // Wraps the whole exchange; headers become a JSON array of name/value objects,
            // serialized and then parsed back into a value.
            val entry = JSONObjectValue(mapOf(
                key to uniqueValue,
                requestBodyKey to requestBody,
                responseBodyKey to body,
                statusCodeKey to parsedValue(response.status.toString()),
                methodKey to parsedValue(request.method.orEmpty()),
                requestHeadersKey to parsedValue(toJson(toHeaderList(request.headers))),
                responseHeadersKey to parsedValue(toJson(toHeaderList(response.headers))),
            ))
            entries += CachedResponse(path, entry, key)
            uniqueKeyValues.add(mapOf(key to uniqueValue))
            return uniqueValue
        }
    }

    fun replaceResource(path: String, body: JSONObjectValue, keyValues: Map<String, Value>) {
        // Removing first keeps addResource's existence check from skipping the add; the two steps
        // take the lock separately.
        removeResource(path, keyValues)
        addResource(path, body, keyValues)
    }

    /**
     * Returns the earliest entry on the path whose top-level fields agree with every pair; empty
     * keyValues matches the first entry there.
     */
    fun findResource(path: String, keyValues: Map<String, Value>): CachedResponse? {
        lock.withLock {
            return entries
                .filter { it.path == path }
                .firstOrNull { containsAllEntries(it.responseBody.jsonObject, keyValues) }
        }
    }

    /**
     * Applies the same field test as findResource but returns all matching bodies, each passed
     * through removeKeysNotPresentIn with keys.
     */
    fun queryResources(path: String, keys: Set<String>, keyValues: Map<String, Value> = emptyMap()): JSONArrayValue {
        lock.withLock {
            return JSONArrayValue(
                entries
                    .filter { it.path == path }
                    .map { it.responseBody }
                    .filter { containsAllEntries(it.jsonObject, keyValues) }
                    .map { it.removeKeysNotPresentIn(keys) }
            )
        }
    }

    fun removeResource(path: String, keyValues: Map<String, Value>): Boolean {
        val found = findResource(path, keyValues)
        if (found == null) return false
        lock.withLock {
            val resourceIdKey = found.resourceIdKey
            // The identifier is read back from the body to rebuild its one-pair map for removal.
            val resourceIdValue: Value? = found.responseBody.findFirstChildByPath(resourceIdKey)
            uniqueKeyValues.remove(mapOf(resourceIdKey to resourceIdValue))
            entries -= found
        }
        return true
    }

    fun clearResource(path: String) {
        lock.withLock {
            // The removeIf below drops every tracked value under this field name, including values
            // recorded for other paths.
            val resourceIdKey = entries.firstOrNull { it.path == path }?.resourceIdKey
            entries.removeIf { it.path == path }
            if (resourceIdKey != null) {
                uniqueKeyValues.removeIf { resourceIdKey in it }
            }
        }
    }

    private fun generateDifferentValue(value: Value, resolver: Resolver): Value {
        var generated = value
        // Regenerates from the value's pattern until the literal changes, with no limit on
        // attempts.
        while (generated.toStringLiteral() == value.toStringLiteral()) {
            generated = value.deepPattern().generate(resolver)
        }
        return generated
    }

    private fun generateValue(value: Value, resolver: Resolver): Value = when (value) {
        is StringValue -> StringValue(UUID.randomUUID().toString())
        else -> value.deepPattern().generate(resolver)
    }

    // Keys absent from the map are not treated as mismatches
    private fun containsAllEntries(map: Map<String, Value>, required: Map<String, Value>): Boolean {
        if (required.isEmpty()) return true
        // Compares by toStringLiteral only, unlike addResourceChecked, which also requires the
        // same value class.
        return required.all { (key, expected) ->
            !map.containsKey(key) || map.getValue(key).toStringLiteral() == expected.toStringLiteral()
        }
    }

    private fun toHeaderList(headers: Map<String, String>): List<Map<String, String>> =
        headers.map { mapOf("name" to it.key, "value" to it.value) }

    private fun toJson(value: Any): String = ObjectMapper().writeValueAsString(value).orEmpty()

    /**
     * Called with the lock held; since every tracked map has one pair, this yields the literals
     * stored under key.
     */
    private fun valuesForKey(key: String): Set<String> =
        uniqueKeyValues
            .filter { key in it }
            .flatMap { it.values }
            .map { it.toStringLiteral() }
            .toSet()
}
