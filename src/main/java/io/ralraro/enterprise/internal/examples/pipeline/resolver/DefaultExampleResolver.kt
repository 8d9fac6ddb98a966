package io.ralraro.enterprise.internal.examples.pipeline.resolver

import io.ralraro.enterprise.internal.examples.pipeline.ExampleSourceSet

/** Finds the {{KEY}} templates in a string and the values that the sources hold for them. */
class DefaultExampleResolver {
    private val template = Regex("\\{\\{\\s*([A-Za-z0-9_.\\-]+)\\s*}}")

    fun isWhole(text: String): Boolean = template.matchEntire(text.trim()) != null

    /** The first template's key, the source that has it and its value; null when the text has no template. */
    fun resolve(text: String, sources: ExampleSourceSet): Triple<String, String?, String?>? {
        val key = template.find(text)?.groupValues?.get(1) ?: return null
        val found = sources.find(key)
        return Triple(key, found?.first, found?.second)
    }

    fun substitute(text: String, sources: ExampleSourceSet): String =
        template.replace(text) { match -> sources.find(match.groupValues[1])?.second ?: match.value }
}
