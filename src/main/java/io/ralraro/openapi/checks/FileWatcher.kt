/*
 * Watches the given directory trees on a background daemon thread and hands the absolute path of
 * each changed regular file to a callback. startWatching spawns the thread, which registers every
 * subdirectory with one WatchService and then blocks taking keys, mapping each key back to its
 * directory through watchKeys. stop interrupts the thread and closes the service, which ends the
 * loop through an expected exception.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import kotlin.concurrent.thread

class FileWatcher(private val paths: List<String>) {
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()
    private val watchKeys: MutableMap<WatchKey, Path> = mutableMapOf()
    private var watchThread: Thread? = null
    fun startWatching(recursive: Boolean = true, consumer: (Path) -> Unit) {
        watchThread = thread(isDaemon = true) {
            runWatcher(recursive, consumer)
        }
    }

    private fun registerAll(directories: List<Path>) {
        for (directory in directories) {
            Files.walk(directory).use { stream ->
                stream
                    .filter { path -> Files.isDirectory(path) }
                    .forEach(::registerDirectory)
            }
        }
    }

    private fun registerDirectory(directory: Path) {
        val kind = arrayOf(
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY
        )
        val key = directory.register(watchService, *kind)
        watchKeys[key] = directory
    }

    private fun processEvents(recursive: Boolean, consumer: (Path) -> Unit) {
        while (true) {
            // take blocks until a key is signalled; after stop it throws
            // ClosedWatchServiceException or InterruptedException, which runWatcher treats as a
            // normal exit.
            val key = watchService.take()
            val directory = watchKeys[key] ?: continue
            for (event in key.pollEvents()) {
                val kind = event.kind()
                // OVERFLOW signals lost events and carries no file name.
                if (kind == StandardWatchEventKinds.OVERFLOW) continue

                val filename = event.context() as? Path ?: continue
                // Event names are relative to the watched directory, so a change to c.yaml under
                // the key for /a/b resolves to /a/b/c.yaml.
                val file = directory.resolve(filename).toAbsolutePath().normalize()
                if (recursive) consoleLog(StringLog("Detected $kind for: $filename (Full: $file)"))

                when {
                    // Deleted files are no longer regular files, so deletions never reach the
                    // consumer.
                    Files.isRegularFile(file) -> consumer(file)
                    // Newly created directories are watched as well.
                    kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(file) -> registerAll(listOf(file))
                }
            }
            // Without reset the key is not queued again and this directory would report no further
            // events.
            key.reset()
        }
    }

    fun stop() {
        watchThread?.interrupt()
        // Closing wakes the blocked take in the watcher thread; any error from close is ignored.
        runCatching { watchService.close() }
        watchThread = null
        watchKeys.clear()
    }

    private fun runWatcher(recursive: Boolean, consumer: (Path) -> Unit) {
        try {
            val directoryPaths = paths.map { File(it).toPath().toAbsolutePath().normalize() }
            registerAll(directoryPaths)
            processEvents(recursive, consumer)
        } catch (_: ClosedWatchServiceException) {
            // Expected when watchService.close() is called.
        } catch (_: InterruptedException) {
            // Received when watchThread is interrupted.
        } catch (e: Exception) {
            consoleLog("Error in file watcher: ${e.message}")
        }
    }
}
