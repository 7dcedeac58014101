// Stand-in for the host platform's background progress: runs the action in the calling coroutine, as a background task the
// launcher waits for with those of the background task queues.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  backgroundTask(action)

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T =
  backgroundTask(action)

private suspend fun <T> backgroundTask(action: suspend CoroutineScope.() -> T): T {
  com.intellij.openapi.progress.BackgroundTaskQueue.taskStarted()
  try {
    return coroutineScope { action() }
  }
  finally {
    com.intellij.openapi.progress.BackgroundTaskQueue.taskEnded()
  }
}

/** Runs the action to its end on the calling thread (a modal progress dialog in the IDE). */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  kotlinx.coroutines.runBlocking { action() }

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T =
  backgroundTask(action)
