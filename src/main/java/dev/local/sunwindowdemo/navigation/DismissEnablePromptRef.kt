/*
 * Wraps a receiver as a zero-argument function that calls dismissEnablePrompt on it and carries
 * that name and signature as reference metadata.
 */
package dev.local.sunwindowdemo.navigation

import dev.local.sunwindowdemo.WindowController
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** WindowController::dismissEnablePrompt 的函数引用 */
internal class DismissEnablePromptRef(receiver: Any) : FunctionReferenceImpl(0, receiver, WindowController::class.java, "dismissEnablePrompt", "dismissEnablePrompt()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on every call, so a non-WindowController throws ClassCastException.
     */
    override fun invoke(): Any? = (receiver as WindowController).dismissEnablePrompt()
}
