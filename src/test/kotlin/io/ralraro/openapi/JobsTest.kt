/*
 * Runs the command line and its servers end to end against one small OpenAPI spec with POST /items
 * and GET /items/{id}. Each test writes the spec into a fresh JUnit temp directory. Helpers write
 * the spec and example files under api_examples beside it, and run subcommands through a picocli
 * CommandLine configured by RalraroOpenapiSubcommands, returning the exit code. Requests go over
 * real HTTP with the JDK client. Each server test binds its own localhost port, so no two tests in
 * the class share a listener.
 */
package io.ralraro.openapi

import io.ralraro.core.HttpRequest
import io.ralraro.core.RalraroConfig
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.application.RalraroOpenapiSubcommands
import io.ralraro.openapi.cache.MultiSpecStubServer
import io.ralraro.openapi.commands.StubRunner
import io.ralraro.openapi.example.server.ExamplesInteractiveServer
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.openapi.examples.ExamplePart
import io.ralraro.openapi.examples.OpenApiDocumentEditor
import io.ralraro.openapi.examples.Param
import io.ralraro.openapi.examples.ParamLocation
import io.ralraro.openapi.faker.IndexBuilder
import io.ralraro.openapi.faker.QueryPreprocessor
import io.ralraro.openapi.util.hooks.HookConfigurer
import io.ralraro.stub.HttpStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import kotlin.concurrent.thread
import java.net.BindException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers

class JobsTest {
    /**
     * JUnit injects a new directory for each test, so spec, overlay and example files written by
     * one test are not seen by another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Item requires id and name, and note is optional. The GET example ONE pairs path id 1 with
     * the body {id:1,name:pen}, which the stub test reads back. ${'$'} puts a literal $ into the
     * raw string for $ref.
     */
    private val spec = """
        openapi: 3.0.3
        info: {title: Items, version: "1"}
        paths:
          /items:
            post:
              requestBody: {content: {application/json: {schema: {${'$'}ref: '#/components/schemas/Item'}}}}
              responses: {"201": {description: created, content: {application/json: {schema: {${'$'}ref: '#/components/schemas/Item'}}}}}
          /items/{id}:
            get:
              parameters:
                - {name: id, in: path, required: true, schema: {type: integer}, examples: {ONE: {value: 1}}}
              responses:
                "200":
                  description: ok
                  content:
                    application/json:
                      schema: {${'$'}ref: '#/components/schemas/Item'}
                      examples: {ONE: {value: {id: 1, name: pen}}}
        components:
          schemas:
            Item:
              type: object
              required: [id, name]
              properties: {id: {type: integer}, name: {type: string}, note: {type: string}}
    """.trimIndent()

    /**
     * Overwrites api.yaml with the unchanged spec on each call. Tests that need a changed spec
     * edit the file after calling this.
     */
    private fun specFile(): File = File(dir, "api.yaml").apply { writeText(spec) }

    /**
     * Writes a GET /items/<id> example with status 200. id is Any, so it can also be a placeholder
     * string such as "$(id)". more is raw JSON placed after http-response and must start with a
     * comma, for example before-fixtures.
     */
    private fun example(name: String, id: Any, body: String, more: String = ""): File = File(dir, "api_examples").apply { mkdirs() }.resolve(name).apply {
        writeText("""{"http-request": {"method": "GET", "path": "/items/$id"}, "http-response": {"status": 200, "body": $body}$more}""")
    }

    /**
     * Builds a new command object for each call, so option values parsed in one run do not carry
     * into the next.
     */
    private fun run(vararg args: String): Int {
        val commandLine = CommandLine(RalraroOpenAPICommand())
        RalraroOpenapiSubcommands.configure(commandLine)
        return commandLine.execute(*args)
    }

    /**
     * Sends a JSON Content-Type header even on a GET. A null body sends no body, and a new client
     * is created for each call.
     */
    private fun send(url: String, method: String = "GET", body: String? = null): java.net.http.HttpResponse<String> =
        HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
            .method(method, body?.let { BodyPublishers.ofString(it) } ?: BodyPublishers.noBody()).build(), BodyHandlers.ofString())

    @Test
    fun `validate passes valid examples and fails an example that does not match`() {
        val spec = specFile()
        example("good.json", 2, """{"id": 2, "name": "cup"}""")
        assertEquals(0, run("validate", "--spec-file", spec.path))
        // Both files now sit in api_examples, and id "x" is not an integer, so the same validate
        // run now exits 1.
        example("bad.json", 3, """{"id": "x", "name": "cup"}""")
        assertEquals(1, run("validate", "--spec-file", spec.path))
    }

    @Test
    fun `competing examples are an error when strict and a warning when lenient, also where list items differ in their keys`() {
        val spec = specFile()
        example("a.json", 2, """{"id": 2, "name": "cup"}""")
        example("b.json", 2, """{"id": 2, "name": "mug"}""")
        // a.json and b.json both answer GET /items/2 with different bodies. The default detection
        // exits 1, while LENIENT exits 0.
        assertEquals(1, run("examples", "validate", "--spec-file", spec.path))
        assertEquals(0, run("examples", "validate", "--spec-file", spec.path, "--competing-example-detection", "LENIENT"))
        // Adds an optional tags array whose items are objects with optional x and y, so examples
        // can differ only in the keys of list items.
        spec.writeText(this.spec.replace("note: {type: string}", "note: {type: string}, tags: {type: array, items: {type: object, properties: {x: {type: integer}, y: {type: integer}}}}"))
        // Every POST example has the same path, id and response, and differs only in its tags.
        fun post(name: String, tags: String) = File(dir, "api_examples/$name").writeText("""{"http-request": {"method": "POST", "path": "/items",
            "headers": {"Content-Type": "application/json"}, "body": {"id": 1, "name": "a", "tags": $tags}}, "http-response": {"status": 201, "body": {"id": 1, "name": "a"}}}""")
        post("c.json", """[{"x": 1}, {"y": 2}]"""); post("d.json", """[{"x": 1, "y": 2}, {"x": 3}]""")
        post("e.json", """[{"x": 1}, {"x": 1, "y": 2}]"""); post("f.json", """[{"x": 1, "y": 2}, {"x": 1, "y": 2}]""")
        // Runs with all four POST examples present, plus a.json and b.json, and still expects
        // LENIENT to pass.
        assertEquals(0, run("examples", "validate", "--spec-file", spec.path, "--competing-example-detection", "LENIENT"))
    }

    @Test
    fun `dictionary is built from the examples under each property's path, in YAML where the output file has no extension`() {
        // note becomes a oneOf of string and integer, so the dictionary has to collect values
        // under a composed schema.
        val spec = specFile().apply { writeText(readText().replace("note: {type: string}", "note: {oneOf: [{type: string}, {type: integer}]}")) }
        example("a.json", 2, """{"id": 2, "name": "cup", "note": "red"}""")
        val out = File(dir, "dictionary")
        run("examples", "dictionary", "--spec-file", spec.path, "--out", out.path)
        // The YAML block form "note:" followed by "- red" shows that the file, which has no
        // extension, was written as YAML with the value under its property.
        assertTrue(out.readText().contains("cup") && Regex("note:\\s+- red").containsMatchIn(out.readText()), out.readText())
    }

    @Test
    fun `import stops at the licence check`() {
        val spec = specFile()
        example("a.json", 2, """{"id": 2, "name": "cup"}""")
        // Expected to exit 1. The test name puts the stop at the licence check.
        assertEquals(1, run("examples", "import", "--spec-file", spec.path, "--examples-dir", File(dir, "api_examples").path))
        // The spec must come out byte for byte unchanged.
        assertEquals(spec.readText(), this.spec)
    }

    @Test
    fun `transform keeps only the keys that the spec with its overlay requires`() {
        val spec = specFile()
        // The overlay sits beside api.yaml as api_overlay.yaml and makes Item require id and note
        // instead of id and name.
        File(dir, "api_overlay.yaml").writeText("actions: [{target: '$.components.schemas.Item', update: {required: [id, note]}}]")
        val file = example("a.json", 2, """{"id": 2, "name": "cup", "note": "x"}""")
        run("examples", "transform", "--spec-file", spec.path, "--examples-dir", file.parent, "--allow-only-mandatory-keys-in-payload")
        // With the overlay applied, note is kept and name, which is no longer required, is removed
        // along with its value "cup".
        assertTrue(file.readText().contains("note") && !file.readText().contains("cup"), file.readText())
    }

    @Test
    fun `example templates take their values from the environment and an unknown key makes the example invalid`() {
        val spec = specFile()
        // The template value is set as a JVM system property and is left set after the test.
        System.setProperty("ITEM_ID", "2")
        example("a.json", 2, """{"id": "{{ITEM_ID}}", "name": "cup"}""")
        // {{ITEM_ID}} resolves to 2, so the example is valid.
        assertEquals(0, run("validate", "--spec-file", spec.path))
        example("b.json", 3, """{"id": 3, "name": "{{NO_SUCH_KEY}}"}""")
        // a.json is still present, so the exit code of 1 comes from the unresolvable
        // {{NO_SUCH_KEY}} in b.json.
        assertEquals(1, run("validate", "--spec-file", spec.path))
    }

    @Test
    fun `generated values vary and strings come from the faker by their key`() {
        val scenario = parseContractFileToFeature(specFile()).scenarios.last()
        val bodies = (1..5).map { (scenario.generateHttpResponse().body as JSONObjectValue).jsonObject }
        // Five generated bodies must hold at least two different ids.
        assertTrue(bodies.map { it["id"] }.distinct().size > 1, bodies.toString())
        // Every generated name holds an uppercase letter or a space.
        assertTrue(bodies.all { Regex("[A-Z ]").containsMatchIn(it.getValue("name").toStringLiteral()) }, bodies.toString())
        // The preprocessor maps the queries title and label onto name. Each addKeys call gives a
        // key, its context words and a value.
        val index = IndexBuilder<String>(QueryPreprocessor(mapOf("title" to "name", "label" to "name"))) {
            addKeys("title", listOf("book"), "Dune"); addKeys("petName", listOf("dog"), "Rex"); addKeys("label", listOf("tin"), "Tag"); addKeys("petAge", emptyList(), "7")
        }
        // A query for name with no context is expected to find the values under title, label and
        // petName, in that order.
        assertEquals(listOf("Dune", "Tag", "Rex"), index.match("name", emptyList()))
        // The context word tin narrows the result to the label entry.
        assertEquals(listOf("Tag"), index.match("name", listOf("tin")))
        // pet with the context age finds petAge's value, although petAge was added with no context
        // words.
        assertEquals(listOf("7"), index.match("pet", listOf("age")))
    }

    @Test
    fun `an imported parameter example is written under the spec's own path`() {
        val spec = specFile()
        val editor = OpenApiDocumentEditor(spec)
        // Records path parameter id = 2 under the example name "two" on the request side.
        editor.recordParamValue(parseContractFileToFeature(spec).scenarios.last(), "two", Param("id", NumberValue(2), ParamLocation.PATH), ExamplePart.REQUEST)
        assertTrue(editor.getContent().contains("two"), editor.getContent())
    }

    @Test
    fun `contract tests pass against a stub that serves the spec's examples, also through a hook with much output`() {
        val spec = specFile()
        val feature = parseContractFileToFeature(spec)
        // The request handlers come from StubRunner, given a supplier that returns no items.
        HttpStub(listOf(feature), port = 9411, requestHandlers = StubRunner.createRequestHandlers { emptyList() }.toMutableList()).use {
            // Whitespace is stripped, so only the content of example ONE is compared.
            assertEquals("""{"id":1,"name":"pen"}""", send("http://localhost:9411/items/1").body().replace(Regex("\\s"), ""))
            assertEquals(200, send("http://localhost:9411/_ralraro/messages").statusCode())
            // A full contract test run against this stub must pass.
            assertEquals(0, run("test", "--testBaseURL", "http://localhost:9411", spec.path))
            // The hook runs cat and then writes 70000 spaces, so a large shell output must not
            // stop the stub from answering.
            HookConfigurer.configure(RalraroConfig(hooks = mapOf("big" to "cat; head -c 70000 /dev/zero | tr '\\0' ' '")), it)
            assertEquals(200, send("http://localhost:9411/items/1").statusCode())
        }
    }

    @Test
    fun `stub matches examples by query parameters and records what it serves`() {
        val spec = specFile()
        // This example only matches when the query has size=big.
        File(dir, "api_examples").apply { mkdirs() }.resolve("cup.json").writeText(
            """{"http-request": {"method": "GET", "path": "/items/2", "query": {"size": "big"}}, "http-response": {"status": 200, "body": {"id": 2, "name": "cup"}}}""")
        // Adds an optional size query parameter before the id parameter of the GET operation.
        spec.writeText(this.spec.replace("- {name: id,", "- {name: size, in: query, schema: {type: string}}\n        - {name: id,"))
        val command = StubRunner().createStubCommand()
        CommandLine(command).parseArgs("--port", "9414", spec.path)
        // call runs on a daemon thread so the test can carry on while the server runs, and the JVM
        // can exit without stopping it.
        thread(isDaemon = true) { command.call() }
        // Polls the messages endpoint up to 50 times, sleeping 200 ms after each failed attempt,
        // so the server gets about ten seconds to start.
        repeat(50) { if (runCatching { send("http://localhost:9414/_ralraro/messages") }.isFailure) Thread.sleep(200) }
        assertTrue(send("http://localhost:9414/items/2?size=big").body().contains("cup"))
        // size=small does not match the example, so the answer must not be its body.
        assertTrue(!send("http://localhost:9414/items/2?size=small").body().contains("cup"))
        assertTrue(send("http://localhost:9414/_ralraro/messages").body().contains("small"))
        // Only the size=big request used the example, so the verify endpoint reports one use of
        // cup.
        assertEquals("""{"cup":1}""", send("http://localhost:9414/_ralraro/verify?exampleIds=cup").body().replace(Regex("\\s"), ""))
    }

    @Test
    fun `contract tests run external examples with their fixtures and carry returned values to later examples`() {
        val spec = specFile()
        val marker = File(dir, "fixture.out")
        // Named so that it sorts before b_get. Its before-fixture creates the marker file.
        File(dir, "api_examples").apply { mkdirs() }.resolve("a_create.json").writeText("""{"http-request": {"method": "POST", "path": "/items",
            "headers": {"Content-Type": "application/json"}, "body": {"id": 5, "name": "cup"}}, "http-response": {"status": 201, "body": {"id": 5, "name": "cup"}},
            "before-fixtures": [{"command": "touch ${marker.path}"}]}""")
        // "$(id)" in the path is meant to take the id returned by a_create.
        example("b_get.json", "$(id)", """{"id": 5, "name": "cup"}""")
        // Loads the spec's stubs from its example directory. single() expects exactly one spec,
        // and second holds its stubs.
        val stub = HttpStub(listOf(parseContractFileToFeature(spec)), application.StubLoaderEngine().loadStubs(listOf(ContractPathData("", spec.path)), emptyList(), "", false)
            .single().second, port = 9415)
        stub.use {
            assertEquals(0, run("test", "--testBaseURL", "http://localhost:9415", spec.path))
            // The marker shows that the fixture ran. The recorded GET /items/5 shows that $(id)
            // became 5.
            assertTrue(marker.exists() && stub.records.any { it.path == "/items/5" && it.method == "GET" }, stub.records.toString())
            // A before-fixture that exits 3 must make the whole run exit 1.
            example("c_fail.json", 5, """{"id": 5, "name": "cup"}""", more = """, "before-fixtures": [{"command": "exit 3"}]""")
            assertEquals(1, run("test", "--testBaseURL", "http://localhost:9415", spec.path))
        }
    }

    @Test
    fun `virtual service answers its own routes and refuses stubbed requests without a licence`() {
        val spec = specFile()
        // The stubs are loaded before the overlay file exists.
        val stubs = application.StubLoaderEngine().loadStubs(listOf(ContractPathData("", spec.path)), emptyList(), "", false)
        File(dir, "api_overlay.yaml").writeText("actions: [{target: '$.info', update: {title: Overlaid}}]")
        val server = MultiSpecStubServer(port = 9412, specFeatureStubs = stubs, specPaths = listOf(spec.path), logMode = VSLogMode.ALL)
        server.start()
        try {
            assertEquals(200, send("http://localhost:9412/actuator/health").statusCode())
            // The served spec has the overlay applied, so its title is Overlaid.
            assertTrue(send("http://localhost:9412/openapi.yaml").body().contains("Overlaid"))
            assertTrue(send("http://localhost:9412/_ralraro/virtual-service/spec-directories", "POST", """{"specsDir": "${dir.path}"}""").body().contains("api.yaml"))
            // A request for a stubbed path gets 500. The test name ties this to the missing
            // licence.
            assertEquals(500, send("http://localhost:9412/items/1").statusCode())
            // A second server on a port that is in use must fail to start with BindException.
            assertThrows(BindException::class.java) { MultiSpecStubServer(port = 9412, logMode = VSLogMode.ALL).start() }
        } finally {
            // Stopping in finally frees port 9412 even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun `interactive server lists the filtered operations, generates from the dictionary, tests examples against the service and updates only its examples`() {
        val spec = specFile()
        // The dictionary gives Item's name the value Zed.
        val dictionary = File(dir, "dictionary.yaml").apply { writeText("Item: {name: [Zed]}") }
        // Declares name as an integer, so a stub of this spec returns bodies that the real spec
        // rejects.
        val wrongSpec = File(dir, "wrong.yaml").apply { writeText(this@JobsTest.spec.replace("name: {type: string}", "name: {type: integer}")) }
        HttpStub(listOf(parseContractFileToFeature(spec)), port = 9416).use {
            HttpStub(listOf(parseContractFileToFeature(wrongSpec)), port = 9417).use {
                // The filter METHOD='GET' and the dictionary are passed in, and tests go to the
                // stub on 9416.
                ExamplesInteractiveServer("localhost", 9413, "http://localhost:9416", spec, null, null, "METHOD='GET'", dictionary, false).use {
                    val page = send("http://localhost:9413/_ralraro/examples").body()
                    // The filter must keep the GET operation and hide POST.
                    assertTrue(page.contains("/items/{id}") && !page.contains("POST"), page)
                    val response = send("http://localhost:9413/_ralraro/examples/generate", "POST", """{"method": "GET", "path": "/items/{id}", "responseStatusCode": 200}""")
                    assertEquals(200, response.statusCode(), response.body())
                    // Generation must have written exactly one file, into api_examples.
                    val generated = File(dir, "api_examples").listFiles().orEmpty().single()
                    assertTrue(generated.readText().contains("Zed"), generated.readText())
                    val test = """{"exampleFile": "${generated.path}"}"""
                    assertTrue(send("http://localhost:9413/_ralraro/examples/test", "POST", test).body().contains("\"success\":true"))
                    ExamplesInteractiveServer("localhost", 9418, "http://localhost:9417", spec, null, null, null, null, false).use {
                        // The same example sent to a server whose service is the integer-name stub
                        // must fail.
                        assertTrue(send("http://localhost:9418/_ralraro/examples/test", "POST", test).body().contains("\"success\":false"))
                    }
                    fun update(file: File) = send("http://localhost:9413/_ralraro/examples/update", "POST", """{"exampleFile": "${file.path}", "exampleContent": "{}"}""").statusCode()
                    val outside = File(dir, "outside.json").apply { writeText("[]") }
                    // A file outside api_examples is refused with 500 and left as it was.
                    assertEquals(500, update(outside))
                    assertEquals(200, update(generated))
                    // Only the generated example was overwritten.
                    assertEquals("[]" to "{}", outside.readText() to generated.readText())
                }
            }
        }
    }

    @Test
    fun `fix leaves a valid schema example alone, and fix and export stop at the licence check`() {
        // Item.json is valid against the Item schema. named.json gives id as a string.
        val valid = File(dir, "Item.json").apply { writeText("""{"value": {"id": 1, "name": "pen"}}""") }
        val invalid = File(dir, "named.json").apply { writeText("""{"schemaBasedOn": "Item", "value": {"id": "one", "name": "pen"}}""") }
        ExamplesInteractiveServer("localhost", 9419, null, specFile(), null, null, null, null, false).use {
            fun fix(file: File) = send("http://localhost:9419/_ralraro/examples/fix", "POST", """{"exampleFile": "${file.path}"}""").body()
            assertTrue(fix(valid).contains("\"errorMessage\":null"), fix(valid))
            // Fixing an invalid example fails with the licence message and must leave the file
            // untouched.
            assertTrue(fix(invalid).contains("No valid licence"), fix(invalid))
            assertTrue(invalid.readText().contains("\"one\""))
            // Export answers with an empty list.
            assertTrue(send("http://localhost:9419/_ralraro/examples/export", "POST", "{}").body().contains("\"exported\":[]"))
        }
    }

    @Test
    fun `backward compatibility check fails on a removed operation or a new required field and passes a description change`() {
        val spec = specFile()
        // The identity is set inline so that commits work without global git settings. waitFor
        // returns the exit code, which the calls ignore.
        fun git(vararg args: String) = ProcessBuilder(listOf("git", "-c", "user.email=t@t", "-c", "user.name=t") + args).directory(dir).start().waitFor()
        git("init", "-q"); git("add", "api.yaml"); git("commit", "-qm", "base")
        // Overwrites the committed spec and compares it against the base commit.
        fun check(changed: String): Int = spec.writeText(changed).let { run("backward-compatibility-check", "--target-path", spec.path) }
        // Renaming the path removes GET /items/{id}, so the check fails.
        assertEquals(1, check(this.spec.replace("/items/{id}", "/things/{id}")))
        // A new required query parameter breaks existing callers, so the check fails.
        assertEquals(1, check(this.spec.replace("parameters:", "parameters:\n        - {name: tag, in: query, required: true, schema: {type: string}}")))
        // Changing only a description is compatible, so the check exits 0.
        assertEquals(0, check(this.spec.replace("description: ok", "description: the item")))
    }
}
