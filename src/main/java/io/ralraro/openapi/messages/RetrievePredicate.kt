/*
 * Holds a parsed path with an expected value and checks whether a request/response operator holds
 * that same value at the path. The path is normalized once, when the object is built: segments up
 * to and including the first reserved one go through a case-insensitive alias table, and the
 * segments after it are kept as they are. matches reads the normalized path, finalizes the result
 * and compares string forms. parsePredicates turns each map entry into a predicate or a failure
 * and folds them into one result.
 */
package io.ralraro.openapi.messages

import io.ralraro.core.BreadCrumb
import io.ralraro.core.jsonoperator.PathSegment
import io.ralraro.core.jsonoperator.RequestResponseOperator
import io.ralraro.core.jsonoperator.RootMutableJsonOperator
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.listFold
import io.ralraro.core.value.Value

@Suppress("unused")
data class RetrievePredicate(
    val path: List<PathSegment>,
    val value: Value
) {
    /**
     * Computed at construction; as a body property it is left out of the data class's equals,
     * hashCode and copy, which use only path and value.
     */
    val normalizedPath: List<PathSegment> = normalize(this.path)

    fun matches(operator: RequestResponseOperator): Boolean {
        // Any exception from the lookup or finalization, or a null result, counts as no match
        // rather than an error.
        val result = runCatching { RootMutableJsonOperator.finalizeValue(operator.get(normalizedPath)) }.getOrNull() ?: return false
        // A result that is not a Value also fails the match.
        val value = runCatching { result.value.getOrNull() as? Value }.getOrNull() ?: return false
        return value.toUnformattedString() == this.value.toUnformattedString()
    }

    // Aliases are resolved only up to and including the first reserved segment; the rest is kept as-is
    private fun normalize(segments: List<PathSegment>): List<PathSegment> {
        // Example: [REQUEST, BODY, PATH] has its first reserved segment at index 1, so [REQUEST,
        // BODY] becomes [request, body] and the trailing PATH stays unresolved instead of becoming
        // url.
        val reservedSegmentPosition = segments.indexOfFirst { it.isReservedSegment() }
        if (reservedSegmentPosition == -1) return resolveSegments(segments)

        val first = resolveSegments(segments.subList(0, reservedSegmentPosition + 1))
        val second = segments.subList(reservedSegmentPosition + 1, segments.size)
        return first + second
    }

    private fun resolveSegments(segments: List<PathSegment>): List<PathSegment> {
        // The previous segment is taken from the unresolved input list, and index 0 gets null.
        // Resolved segments with blank names, such as the PARAMETERS alias, are dropped.
        return segments.flatMapIndexed { index, segment ->
            listOf(resolveAlias(segment, segments.getOrNull(index - 1))).filter { it.isNonBlank() }
        }
    }

    private fun resolveAlias(segment: PathSegment, previous: PathSegment?): PathSegment {
        // Both names are lowercased to match the lowercased keys of segmentAliases and
        // reservedSegmentNames.
        val segmentName = segment.internalPointerRepresentation.lowercase()
        val prevSegment = previous?.internalPointerRepresentation?.lowercase()

        return when {
            // A PATH segment directly after PARAMETERS maps to the path key rather than the url
            // key it would get from the alias table.
            segmentName == BreadCrumb.PATH.lowercase() && prevSegment == BreadCrumb.PARAMETERS.lowercase() -> PathSegment.Key("path", "path")
            else -> segmentAliases.getOrDefault(segmentName, segment)
        }
    }

    private fun PathSegment.isReservedSegment(): Boolean {
        return this.internalPointerRepresentation.lowercase() in reservedSegmentNames
    }

    private fun PathSegment.isNonBlank(): Boolean {
        return this.internalPointerRepresentation.isNotBlank()
    }

    companion object RetrievePredicateFactory {
        private val reservedSegmentNames = setOf(BreadCrumb.PATH, BreadCrumb.QUERY, BreadCrumb.HEADER, BreadCrumb.BODY).map { it.lowercase() }.toSet()
        /**
         * Keys are lowercased after the map is built, so PARAM_QUERY and QUERY both resolve to
         * query whatever their case.
         */
        private val segmentAliases = mapOf(
            "METHOD" to PathSegment.Key("method", "method"),
            "STATUS" to PathSegment.Key("statusCode", "statusCode"),
            BreadCrumb.PARAMETERS to PathSegment.Key("", ""),
            BreadCrumb.RESPONSE to PathSegment.Key("response", "response"),
            BreadCrumb.REQUEST to PathSegment.Key("request", "request"),
            BreadCrumb.BODY to PathSegment.Key("body", "body"),
            BreadCrumb.PATH to PathSegment.Key("url", "url"),
            BreadCrumb.HEADER to PathSegment.Key("header", "header"),
            BreadCrumb.PARAM_QUERY to PathSegment.Key("query", "query"),
            BreadCrumb.QUERY to PathSegment.Key("query", "query")
        ).mapKeys { (k, _) -> k.toString().lowercase() }

        fun parsePredicates(predicates: Map<String, Value>): ReturnValue<List<RetrievePredicate>> {
            return predicates.map { (path, value) ->
                val segments = runCatching { PathSegment.parsePath(path).value }.getOrNull()
                when {
                    segments == null -> HasFailure("Invalid predicate path: '$path'")
                    // A blank path that parses to no segments is accepted and gives a predicate
                    // with an empty path, while a non-blank path with no segments is rejected.
                    path.isNotBlank() && segments.isEmpty() -> HasFailure("Invalid predicate path: '$path'")
                    else -> HasValue(RetrievePredicate(segments, value))
                }
            }.listFold()
        }
    }
}
