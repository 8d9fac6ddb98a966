/*
 * Declares an empty class with no members.
 */
package io.ralraro.openapi.tree

class NodeTreeUtils {
}
