/*
 * Adds cache validation headers to a response for a served resource, deriving the ETag from the
 * resource URL and the application version.
 */
package io.ralraro.openapi.example.server

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ralraro.enterprise.openapi.VersionInfo
import java.net.URL

internal object ETagHeaderSetter : suspend (URL, ApplicationCall) -> Unit {
    override suspend fun invoke(url: URL, call: ApplicationCall) {
        // The tag is the quoted last path segment plus version, e.g. path /static/app.js gives
        // "app.js-<version>", so it changes with each release.
        call.response.headers.append(
            HttpHeaders.ETag,
            "\"${url.path.substringAfterLast("/")}-${VersionInfo.version}\""
        )
        call.response.headers.append(HttpHeaders.CacheControl, "public, max-age=0, must-revalidate")
    }
}
