/*
 * Holds an example directory path and whether it was created. The secondary constructor derives
 * the status from that flag.
 */
package io.ralraro.openapi.examples3

import java.io.File

data class ExamplePathInfo(
    val path: String,
    val created: Boolean,
    val status: ExampleDirStatus
) {
    constructor(path: String, created: Boolean) : this(
        path,
        created,
        if (created) ExampleDirStatus.CREATED else ExampleDirStatus.EXISTED
    )

    /**
     * Gives the canonical path of this directory relative to file, or its canonical path when no
     * relative form exists.
     */
    fun relativePathTo(file: File): String {
        return File(path).canonicalFile.let { baseDir -> baseDir.relativePathOrCanonical(file) }
    }
}
