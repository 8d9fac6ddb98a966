/*
 * Builds a tree of example values addressed by dotted paths, in which inner nodes map keys to
 * children and leaves hold one Value. Callers pass a dotted string to update or findByPath; it is
 * split into segments and walked recursively, and update creates missing inner nodes along the
 * way. When a leaf already sits at the target path, exampleSelector receives the existing value
 * and then the incoming one, and its result is what the leaf keeps. Update returns new nodes
 * rather than changing the receiver.
 */
package io.ralraro.openapi.tree

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

sealed class ExampleNode {
    companion object ExampleNodeFactory {
        fun fromValue(value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode {
            return when (value) {
                is JSONObjectValue -> fromMap(value.jsonObject, exampleSelector)
                else -> LeafNode(value)
            }
        }

        fun fromMap(map: Map<String, Value>, exampleSelector: (Value, Value) -> Value): ExampleNodeContext {
            // Each key goes through withValue and is split like a path, so a key "a.b" becomes
            // child a holding child b, and an empty key becomes "*".
            return map.entries.fold(ExampleNodeContext()) { context, (key, value) ->
                context.withValue(key, value, exampleSelector)
            }
        }
    }

    class LeafNode(val value: Value) : ExampleNode() {
        fun withValue(path: String, newValue: Value, exampleSelector: (Value, Value) -> Value): LeafNode {
            return path.withSegments { segments -> withPath(segments, newValue, exampleSelector) }
        }

        override fun update(path: List<String>, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode = withPath(path, value, exampleSelector)

        /**
         * A leaf can only be replaced at the exact end of a path; any segments left over mean the
         * caller tried to descend into a scalar, which throws.
         */
        protected fun withPath(path: List<String>, newValue: Value, exampleSelector: (Value, Value) -> Value): LeafNode {
            if (path.isNotEmpty())
                throw IllegalStateException("Cannot insert into LeafData with non-empty path, got $path")

            return LeafNode(exampleSelector(value, newValue))
        }

        override fun update(path: String, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode = withValue(path, value, exampleSelector)

        override fun toValue(): Value = value

        override fun findNode(path: List<String>): ExampleNode? = if (path.isEmpty()) this else null
    }

    data class ExampleNodeContext(val children: Map<String, ExampleNode> = emptyMap()) : ExampleNode() {
        override fun update(path: String, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode = withValue(path, value, exampleSelector)

        fun withValue(path: String, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNodeContext {
            return path.withSegments { segments -> withPath(segments, value, exampleSelector) }
        }

        /**
         * Example: updating "a.b" on an empty context takes key a with [b] remaining, recurses
         * into a fresh context, and yields {a: {b: leaf}}.
         */
        protected fun withPath(path: List<String>, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNodeContext {
            if (path.isEmpty())
                throw IllegalArgumentException("Cannot insert into NodeData with empty path")

            val key = path.first()
            val remainingPath = path.drop(1)

            // At the last segment an existing child is updated with an empty path, so a leaf
            // applies the selector while an inner node throws; with no existing child the value is
            // built fresh. In the middle of the path, an existing leaf child throws
            // IllegalStateException.
            val updatedChild = when {
                remainingPath.isEmpty() -> children[key]?.update(remainingPath, value, exampleSelector) ?: ExampleNodeFactory.fromValue(value, exampleSelector)
                else -> (children[key] ?: ExampleNodeContext()).update(remainingPath, value, exampleSelector)
            }

            // Map.plus builds a new map, so the receiver keeps its old children and untouched
            // subtrees are shared.
            val updatedChildren = children.plus(key to updatedChild)
            return copy(updatedChildren)
        }

        override fun update(path: List<String>, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode = withPath(path, value, exampleSelector)

        fun toJsonObject(): JSONObjectValue = JSONObjectValue(children.mapValues { it.value.toValue() })

        override fun toValue(): Value = toJsonObject()

        /**
         * Returns null as soon as a segment has no child; a leaf reached with segments left also
         * gives null.
         */
        override fun findNode(path: List<String>): ExampleNode? {
            if (path.isEmpty()) return this
            val key = path.first()
            val remaining = path.drop(1)
            return children[key]?.findNode(remaining)
        }

        override fun toString(): String = "NodeData(data=$children)"
    }

    abstract fun update(path: String, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode
    /**
     * Recursive step that the string overloads reach after splitting the path.
     */
    protected abstract fun update(path: List<String>, value: Value, exampleSelector: (Value, Value) -> Value): ExampleNode
    abstract fun toValue(): Value

    fun findByPath(path: String): ExampleNode? = path.withSegments { segments -> findNode(segments) }

    // Splits a dotted path into segments; empty segments become the wildcard "*"
    protected fun <T: Any?> String.withSegments(block: (List<String>) -> T): T {
        // split always returns at least one part, so "" becomes [*] and "a..b" becomes [a, *, b].
        val parts = split(".").map { part -> if(part.isNotEmpty()) part else "*" }
        return block(parts)
    }
    protected abstract fun findNode(path: List<String>): ExampleNode?
}
