/*
 * Answers a Ktor route with the text of the first feature's spec file, after applying the implicit
 * overlay found for that same path.
 */
package io.ralraro.openapi.cache

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import java.io.File

/**
 * Responds with the content of the first feature's spec file, with its implicit overlay applied.
 */
class SpecFileResponder(val features: List<Feature>) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        // first() throws NoSuchElementException on an empty list, and any later features are
        // ignored.
        val path = features.first().path
        val implicitOverlayContent = OpenApiSpecification.getImplicitOverlayContent(path)
        // The file is read again on every call, so edits show up in the next response.
        val specContent = OpenApiSpecification.applyOverlay(File(path).readText(), implicitOverlayContent)

        val call = pipelineContext.context

        call.respond(specContent)
    }
}
