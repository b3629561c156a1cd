package dev.local.sunwindowdemo

import org.junit.rules.ExternalResource
import java.io.File

/**
 * The .conf files live in /data/local/tmp at fixed paths, which Robolectric leaves on the host's
 * file system: makes that folder for a test, starts without the named files and removes them, and
 * any folder it made, afterwards.
 */
class LocalTmpFiles(vararg names: String) : ExternalResource() {
    private val dir = File("/data/local/tmp")
    private val files = names.map { File(dir, it) }
    private val made = generateSequence(dir) { it.parentFile }.takeWhile { !it.exists() }.toList()

    override fun before() {
        dir.mkdirs()
        files.forEach { it.delete() }
    }

    override fun after() {
        files.forEach { it.delete() }
        made.forEach { it.delete() }
    }
}
