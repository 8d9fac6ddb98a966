/*
 * Renders the examples page as one HTML string. Each operation gets a row with method, path,
 * status, whether it has examples, its example files with Validate, Fix and optional Test buttons,
 * and a Generate button. Buttons carry their route and JSON body as data attributes for
 * examples.js to post.
 */
package io.ralraro.openapi.example.server

import io.ktor.util.escapeHTML
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Scenario
import java.io.File

/** The examples page: a row per operation with its example files, and buttons that call the server's routes (assets/examples.js). */
fun examplesPage(specFile: File, coverage: Int, operations: List<Pair<Scenario, List<ExampleFromFile>>>, testable: Boolean): String {
    // Only the body is HTML-escaped; labels and routes are always fixed literals here.
    fun button(label: String, route: String, body: String) =
        """<button data-route="$route" data-body="${body.escapeHTML()}">$label</button>"""
    // Backslashes are doubled so Windows paths stay valid JSON, e.g. C:\ex\a.json becomes
    // C:\\ex\\a.json.
    fun exampleBody(example: ExampleFromFile) = """{"exampleFile": "${example.file.path.replace("\\", "\\\\")}"}"""
    val rows = operations.joinToString("\n") { (scenario, examples) ->
        val generate = """{"method": "${scenario.method}", "path": "${scenario.path}", "responseStatusCode": ${scenario.status}}"""
        val files = examples.joinToString("<br>") { example ->
            example.file.name.escapeHTML() + " " + button("Validate", "validate", exampleBody(example)) + button("Fix", "fix", exampleBody(example)) +
                (if (testable) button("Test", "test", exampleBody(example)) else "")
        }
        "<tr><td>${scenario.method}</td><td>${scenario.path.escapeHTML()}</td><td>${scenario.status}</td>" +
            "<td>${if (examples.isEmpty()) "no" else "yes"}</td><td>$files</td><td>${button("Generate", "generate", generate)}</td></tr>"
    }
    return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Examples of ${specFile.name.escapeHTML()}</title></head>
<body>
<h1>Examples of ${specFile.path.escapeHTML()}</h1>
<p>Coverage: $coverage% ${button("Import", "import", "{}")} ${button("Export", "export", "{}")}</p>
<table border="1">
<tr><th>Method</th><th>Path</th><th>Status</th><th>Covered</th><th>Examples</th><th></th></tr>
$rows
</table>
<pre id="output"></pre>
<script src="/_ralraro/examples/assets/examples.js"></script>
</body></html>"""
}
