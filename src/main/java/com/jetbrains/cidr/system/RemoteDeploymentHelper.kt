/*
 * Runs a task directly, or, when called on the event dispatch thread, under a blocking modal
 * progress dialog so the caller waits without freezing the UI.
 */
package com.jetbrains.cidr.system

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.application

fun runWithProgressIfRequired(project: Project, title: @NlsContexts.DialogTitle String, runnable: Runnable) {
  //check that it cannot deadlock
  if (application.isDispatchThread) {
    runWithModalProgressBlocking(project, title) {
      runnable.run()
    }
  } else {
    runnable.run()
  }
}
