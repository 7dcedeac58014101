// Stand-in for the host platform's suspending read and write actions.
package com.intellij.openapi.application

suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

suspend fun <T> edtWriteAction(action: () -> T): T = runWriteAction(action)

suspend fun <T> backgroundWriteAction(action: () -> T): T = runWriteAction(action)

/** The modality as a coroutine context element; modality is the host's, so it adds nothing here. */
fun ModalityState.asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext

/** Runs the action inside a write action, as the host does. */
suspend fun <T> writeAction(action: suspend () -> T): T = runWriteAction { kotlinx.coroutines.runBlocking { action() } }

/** Runs the action in a read action once indexing is over; there is no indexing here. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)
