// Stand-in for the host platform's Kotlin application helpers: read access and the event thread.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable
import kotlin.coroutines.CoroutineContext

fun <T> runReadAction(action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(Computable { action() })

fun <T> runWriteAction(action: () -> T): T =
  ApplicationManager.getApplication().runWriteAction(Computable { action() })

/** Runs the action on the event thread: at once when called there, else later. */
fun runInEdt(modalityState: ModalityState? = null, action: () -> Unit) {
  val application = ApplicationManager.getApplication()
  if (application.isDispatchThread) action() else application.invokeLater { action() }
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) {
    ApplicationManager.getApplication().invokeLater(block)
  }
}

/** The dispatcher of the application's event thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = EdtDispatcher

/** The dispatcher of the user interface; here the application's event thread, as EDT. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.UI: CoroutineContext
  get() = EdtDispatcher

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater(runnable)
}

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  val application = ApplicationManager.getApplication()
  if (application.isDispatchThread) return runnable()
  var result: Result<T>? = null
  application.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}

/** Runs the action under read access, blocking the calling thread. */
fun <T> runReadActionBlocking(action: () -> T): T = runReadAction(action)
