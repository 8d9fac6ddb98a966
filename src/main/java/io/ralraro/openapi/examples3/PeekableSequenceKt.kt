/*
 * Extension builder that wraps a ReturnValue sequence in a PeekableSequence deferring predicate
 * matches.
 */
package io.ralraro.openapi.examples3

import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue

fun <T> Sequence<ReturnValue<T>>.peekable(predicate: (HasValue<T>) -> Boolean): PeekableSequence<T> {
    return PeekableSequence(this, predicate)
}
