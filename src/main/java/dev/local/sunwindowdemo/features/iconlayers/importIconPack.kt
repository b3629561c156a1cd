/*
 * Imports a picked icon pack zip as a new icon library generation. The zip is copied into a
 * working directory as source.zip and opened with IconArchive; when it holds several sources,
 * choose picks one. Each complete pair's two layers are written into a new generation, which then
 * becomes the current one. The IO runs interruptibly, so cancelling the calling coroutine cancels
 * the copy, the scan and the writes; the archive is closed on every path, deleting the directory.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun importIconPack(
    context: Context,
    uri: Uri,
    progress: IconArchive.Progress,
    choose: suspend (List<IconArchive.Source>) -> IconArchive.Source,
) {
    val cancelled = AtomicBoolean()
    val directory = File(context.cacheDir, "icon_import")
    val archive = runInterruptible(Dispatchers.IO) {
        progress.update("正在读取图标包…", 0, 0)
        try {
            directory.mkdirs()
            (context.contentResolver.openInputStream(uri) ?: throw IOException("无法读取文档")).use { input ->
                FileOutputStream(File(directory, "source.zip")).use {
                    IconArchive.copy(input, it, IconArchive.MAX_ARCHIVE, cancelled)
                }
            }
        } catch (failure: Exception) {
            // Until the archive is constructed the directory is ours to remove.
            IconArchive.delete(directory)
            throw failure
        }
        IconArchive(directory, cancelled)
    }
    archive.use {
        val source = archive.sources.singleOrNull() ?: choose(archive.sources)
        runInterruptible(Dispatchers.IO) {
            val generation = UUID.randomUUID().toString()
            val pairs = source.pairs.filter { it.complete() }
            pairs.forEachIndexed { done, pair ->
                progress.update("正在写入图标…", done, pairs.size)
                val folder = File(IconLibrary.generation(context, generation), pair.packageName)
                folder.mkdirs()
                for (layer in 0..1) File(folder, "$layer.png").writeBytes(archive.image(pair, layer, cancelled))
            }
            IconLayerStore.library(context, generation, source.title, pairs.size)
        }
    }
}
