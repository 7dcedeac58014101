// Stand-in for the host platform's suspending read and write actions.
package com.intellij.openapi.application

import com.intellij.openapi.application.impl.ApplicationImpl

suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

suspend fun <T> edtWriteAction(action: () -> T): T = runWriteAction(action)

suspend fun <T> backgroundWriteAction(action: () -> T): T = runWriteAction(action)

/** The modality as a coroutine context element; modality is the host's, so it adds nothing here. */
fun ModalityState.asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext

/**
 * Runs the action inside a write action, as the host does: the write lock is held while it runs, on whichever thread
 * resumes it, and let go while it waits. The hold is the write action's own, in the application it began in.
 */
suspend fun <T> writeAction(action: suspend () -> T): T =
  kotlinx.coroutines.withContext(WriteActionContext(ApplicationManager.getApplication() as ApplicationImpl)) { action() }

private class WriteActionContext(private val application: ApplicationImpl) :
  kotlinx.coroutines.ThreadContextElement<ApplicationImpl.WriteActionHold>, kotlin.coroutines.AbstractCoroutineContextElement(Key) {
  companion object Key : kotlin.coroutines.CoroutineContext.Key<WriteActionContext>

  override fun updateThreadContext(context: kotlin.coroutines.CoroutineContext) = application.enterWriteAction(this)

  override fun restoreThreadContext(context: kotlin.coroutines.CoroutineContext, oldState: ApplicationImpl.WriteActionHold) =
    application.exitWriteAction(oldState)
}

/** Runs the action in a read action once indexing is over; there is no indexing here. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)
