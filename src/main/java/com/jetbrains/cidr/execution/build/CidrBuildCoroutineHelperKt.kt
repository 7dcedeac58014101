/*
 * Saves all open documents, waits for the host's files to sync, then runs a build step on the UI
 * thread in a scope that destroys the build's process handler when it ends; the blocking overload
 * wraps the suspend one.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.blockingContextScope
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.MessageView
import com.jetbrains.cidr.system.HostMachine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun executeInCoroutine(
  project: Project,
  context: CidrBuild.BuildContext,
  hostMachine: HostMachine,
  runnable: Runnable,
) {
  // Blocks the calling thread, yet cancellation still reaches the coroutine.
  runBlockingCancellable {
    executeInCoroutine(project, context, hostMachine) {
      blockingContextScope {
        runnable.run()
      }
    }
  }
}

suspend fun executeInCoroutine(
    project: Project,
    context: CidrBuild.BuildContext,
    hostMachine: HostMachine,
    block: suspend () -> Unit,
) {
    // Saving first lets the host sync see edited content.
    withContext(Dispatchers.EDT) {
        FileDocumentManager.getInstance().saveAllDocuments()
    }
    withContext(Dispatchers.IO) {
        hostMachine.waitForFilesSync()
    }
    context.withProcessHandleDestroy {
        MessageView.getInstance(project).awaitInitialized()
        try {
            withContext(Dispatchers.EDT) {
                block()
            }
        } catch (e: Throwable) {
            // An error is reported only if no result exists yet; the exception still propagates.
            if (!context.result.isDone) {
                context.error(e)
            }
            throw e
        }
    }
}

private suspend fun CidrBuild.BuildContext.withProcessHandleDestroy(block: suspend () -> Unit) {
  coroutineScope {
    // Suspends until cancelled, then destroys any attached process.
    val cancelling = launch {
      try {
        awaitCancellation()
      } finally {
        processHandler?.destroyProcess()
      }
    }
    try {
      // Returns only after the block runs and the process exits.
      coroutineScope {
        block()
        launch(Dispatchers.IO) {
          processHandler?.waitFor()
        }
      }
    } finally {
      // cancelling the watcher destroys the process handler, if any
      cancelling.cancel()
    }
  }
}
