/*
 * Wraps a receiver as a zero-argument function that calls confirmEnablePrompt on it and carries
 * that name and signature as reference metadata.
 */
package dev.local.sunwindowdemo.navigation

import dev.local.sunwindowdemo.WindowController
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** WindowController::confirmEnablePrompt 的函数引用 */
internal class ConfirmEnablePromptRef(receiver: Any) : FunctionReferenceImpl(0, receiver, WindowController::class.java, "confirmEnablePrompt", "confirmEnablePrompt()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on every call, so a non-WindowController throws ClassCastException.
     */
    override fun invoke(): Any? = (receiver as WindowController).confirmEnablePrompt()
}
