/*
 * Adapts a function to StringSource, calling it anew on each resolve.
 */
package io.ralraro.openapi.faker

internal class LazyStringSource(
    private val supplier: () -> String,
) : StringSource {
    override fun resolve(): String = supplier()
}
