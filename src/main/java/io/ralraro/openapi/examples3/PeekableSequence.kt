/*
 * Reorders a stream of ReturnValue results so values matching the predicate come last, with
 * one-element lookahead. Failures are dropped; peek parks a value in ready, and pullNext and the
 * iterator consume ready, then source, then skipped.
 */
package io.ralraro.openapi.examples3

import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentLinkedDeque

class PeekableSequence<T>(source: Sequence<ReturnValue<T>>, private val predicate: (HasValue<T>) -> Boolean): Sequence<ReturnValue<T>> {
    private val skipped = ConcurrentLinkedDeque<HasValue<T>>()
    private val ready = ConcurrentLinkedDeque<HasValue<T>>()
    private val source = source
        .filterIsInstance<HasValue<T>>()
        .iterator()

    // Values matching the predicate are deferred until the source is exhausted
    fun pullNext(): HasValue<T>? {
        if (ready.isNotEmpty())
            return ready.removeFirst()

        // With source a (matching), b, c (matching), successive calls give b, a, c, then null.
        while (source.hasNext()) {
            val value = source.next()

            if (!predicate(value))
                return value

            skipped.addLast(value)
        }

        return try {
            skipped.removeFirst()
        } catch (e: NoSuchElementException) {
            null
        }
    }

    /**
     * Repeated peeks return the same value until pullNext removes it.
     */
    fun peek(): ReturnValue<T>? {
        if (ready.isNotEmpty())
            return ready.first()

        val next = this.pullNext()

        if (next != null) {
            ready.addLast(next)
            return next
        }

        return null
    }

    fun hasBuffered() = ready.isNotEmpty() || skipped.isNotEmpty() || source.hasNext()

    override fun iterator(): Iterator<ReturnValue<T>> {
        // Ends at the first null; iterating consumes the shared queues.
        return generateSequence { pullNext() }.iterator()
    }
}

/**
 * Extension builder that wraps a ReturnValue sequence in a PeekableSequence deferring predicate
 * matches.
 */
fun <T> Sequence<ReturnValue<T>>.peekable(predicate: (HasValue<T>) -> Boolean): PeekableSequence<T> {
    return PeekableSequence(this, predicate)
}
