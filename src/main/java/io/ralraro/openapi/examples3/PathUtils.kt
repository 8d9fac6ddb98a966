/*
 * Helper that gives a file's path relative to a base, comparing canonical forms so that links and
 * ".." parts resolve.
 */
package io.ralraro.openapi.examples3

import java.io.File

private const val limit = 1_000

// Falls back to the canonical path when this file can't be made relative to base
fun File.relativePathOrCanonical(base: File): String =
    runCatching { canonicalFile.relativeTo(base.canonicalFile).path }.getOrElse { canonicalPath }
