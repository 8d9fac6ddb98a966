// Stand-in for the core library: the health check route of the stub servers.
package io.ralraro.core.route.modules

import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.core.HttpRequest

object HealthCheckModule {
    private const val HEALTH_PATH = "/actuator/health"

    fun isHealthCheckRequest(request: HttpRequest): Boolean = request.method == "GET" && request.path == HEALTH_PATH

    fun configureHealthCheckModule(application: Application) {
        application.routing {
            get(HEALTH_PATH) { call.respondText("{\"status\":\"UP\"}", ContentType.Application.Json) }
        }
    }
}
