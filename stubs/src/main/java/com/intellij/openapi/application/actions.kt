// Stand-in for the host platform's Kotlin application helpers (invokeLater and friends).
package com.intellij.openapi.application

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
  ApplicationManager.getApplication().invokeLater(runnable)
}

fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  val application = ApplicationManager.getApplication()
  if (application.isDispatchThread) runnable() else application.invokeLater(runnable)
}

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  val application = ApplicationManager.getApplication()
  if (application.isDispatchThread) return runnable()
  var result: Result<T>? = null
  application.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}
