/*
 * Configures the gzip encoder of Ktor's Compression plugin so that it only compresses CSS,
 * JavaScript, plain-text and HTML responses that also satisfy GzipContentCondition.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.ContentType
import io.ktor.server.plugins.compression.CompressionEncoderBuilder
import io.ktor.server.plugins.compression.condition
import io.ktor.server.plugins.compression.matchContentType

internal object GzipConfigurer : (CompressionEncoderBuilder) -> Unit {
    override fun invoke(gzip: CompressionEncoderBuilder) {
        // Priority 1.0 is above deflate's 0.9, so gzip wins when a client accepts both at equal
        // quality.
        gzip.priority = 1.0
        gzip.condition(GzipContentCondition)
        gzip.matchContentType(
            ContentType.Text.CSS,
            ContentType.Text.JavaScript,
            ContentType.Text.Plain,
            ContentType.Text.Html,
            ContentType.Application.JavaScript,
        )
    }
}
