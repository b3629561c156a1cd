/*
 * Imports a picked image into one layer of an app's icon policy, then updates both the stored
 * policy and the in-memory copy the UI holds. The field value selects the layer: 0 is background
 * and 1 is foreground, both setting color to 1; 2 is the mono image and sets monochrome; 3 is the
 * notification image and sets notification. Any other value imports the image but changes no
 * policy field. importing stays true for the whole call.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dev.local.sunwindowdemo.LaunchableApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyPickedImage(
    context: Context,
    app: LaunchableApp,
    saved: IconPolicy,
    uri: Uri,
    field: MutableIntState,
    revision: MutableIntState,
    error: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    importing.value = true
    try {
        // The layer is read once so the stored and in-memory updates target the same layer, even
        // if field changes during the IO work.
        val selected = field.intValue
        // Persist the imported image under the policy lock, then mirror it into the in-memory policy.
        val imageId = withContext(Dispatchers.IO) {
            // Locking the class object serializes this read-modify-save with any other code in the
            // process that locks the same object, so concurrent edits are not lost.
            synchronized(IconPolicy::class.java) {
                IconOverrides.importImage(context, uri).also { imported ->
                    val policy = IconPolicy.read(context, app.packageName)
                    when (selected) {
                        0 -> {
                            policy.background = imported
                            policy.color = IconPolicy.MANUAL
                        }

                        1 -> {
                            policy.foreground = imported
                            policy.color = IconPolicy.MANUAL
                        }

                        2 -> {
                            policy.monoImage = imported
                            policy.monochrome = IconPolicy.UPLOAD
                        }

                        3 -> {
                            policy.notificationImage = imported
                            policy.notification = IconPolicy.UPLOAD
                        }

                        else -> Unit
                    }
                    IconPolicy.save(context, app.packageName, policy)
                }
            }
        }
        // The in-memory policy is updated only after the save succeeds, so a failed import leaves
        // it unchanged.
        when (selected) {
            0 -> {
                saved.background = imageId
                saved.color = IconPolicy.MANUAL
            }

            1 -> {
                saved.foreground = imageId
                saved.color = IconPolicy.MANUAL
            }

            2 -> {
                saved.monoImage = imageId
                saved.monochrome = IconPolicy.UPLOAD
            }

            3 -> {
                saved.notificationImage = imageId
                saved.notification = IconPolicy.UPLOAD
            }

            else -> Unit
        }
        error.value = ""
        // Bumping the revision, for example from 3 to 4, tells observers to reload the icon.
        revision.intValue = revision.intValue + 1
    } catch (failure: Exception) {
        // A fixed fallback message is shown when the exception carries none.
        error.value = failure.message ?: "导入图片失败"
    } finally {
        // Clears the busy flag on both success and failure.
        importing.value = false
    }
}
