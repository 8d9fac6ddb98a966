/*
 * Configures the deflate encoder of Ktor's Compression plugin for the same text content types as
 * gzip, additionally gated by DeflateContentCondition.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.ContentType
import io.ktor.server.plugins.compression.CompressionEncoderBuilder
import io.ktor.server.plugins.compression.condition
import io.ktor.server.plugins.compression.matchContentType

internal object DeflateConfigurer : (CompressionEncoderBuilder) -> Unit {
    override fun invoke(deflate: CompressionEncoderBuilder) {
        // At 0.9 this ranks below gzip's 1.0, so deflate is picked only when the client rates it
        // higher or gzip is unavailable.
        deflate.priority = 0.9
        deflate.condition(DeflateContentCondition)
        deflate.matchContentType(
            ContentType.Text.CSS,
            ContentType.Text.JavaScript,
            ContentType.Text.Plain,
            ContentType.Text.Html,
            ContentType.Application.JavaScript,
        )
    }
}
