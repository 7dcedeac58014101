// Stand-in for the host platform's suspending read and write actions.
package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

suspend fun <T> edtWriteAction(action: () -> T): T = runWriteAction(action)

suspend fun <T> backgroundWriteAction(action: () -> T): T = runWriteAction(action)

/** The modality as a coroutine context element; modality is the host's, so it adds nothing here. */
fun ModalityState.asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext

/** Runs the action inside a write action, as the host does: the write lock is held while it runs, on whichever thread resumes it, and let go while it waits. */
suspend fun <T> writeAction(action: suspend () -> T): T = kotlinx.coroutines.withContext(WriteActionContext()) { action() }

private class WriteActionContext : kotlinx.coroutines.ThreadContextElement<Unit>, kotlin.coroutines.AbstractCoroutineContextElement(Key) {
  companion object Key : kotlin.coroutines.CoroutineContext.Key<WriteActionContext>

  override fun updateThreadContext(context: kotlin.coroutines.CoroutineContext) =
    (ApplicationManager.getApplication() as com.intellij.openapi.application.impl.ApplicationImpl).enterWriteAction()

  override fun restoreThreadContext(context: kotlin.coroutines.CoroutineContext, oldState: Unit) =
    (ApplicationManager.getApplication() as com.intellij.openapi.application.impl.ApplicationImpl).exitWriteAction()
}

/** Runs the action in a read action once indexing is over; there is no indexing here. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)
