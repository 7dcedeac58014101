/*
 * Runs a background job again and again while the IDE is idle, driven by a single Alarm.
 * schedule() waits the 20 s idle period first. On each tick, the task stops for good if shouldStop
 * is true. It checks again after 10 s if shouldRun is false, which happens in power save mode or
 * when the IDE has not been idle long enough. Otherwise it runs the job on a pooled thread and
 * polls again once the job ends. dispose cancels any pending tick.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.ide.PowerSaveMode
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.Alarm

abstract class PeriodicBackgroundTask : Disposable {
  private val alarm = Alarm()

  protected abstract fun runInBackground()
  protected abstract fun shouldStop(): Boolean
  protected open fun shouldRun(): Boolean {
    return !PowerSaveMode.isEnabled() && ApplicationManager.getApplication().idleTime >= IDLE_PERIOD
  }
  fun schedule() {
    schedule(IDLE_PERIOD)
  }

  private fun cancelAll() {
    alarm.cancelAllRequests()
  }

  private fun run() {
    if (shouldStop()) {
      return
    }

    if (!shouldRun()) {
      schedule(POLL_PERIOD)
      return
    }

    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        runInBackground()
      } finally {
        schedule(POLL_PERIOD)
      }
    }
  }

  private fun schedule(delay: Int) {
    // Cancelling first keeps at most one pending tick, so repeated schedule() calls do not stack
    // up runs.
    cancelAll()
    alarm.addRequest(this::run, delay)
  }

  override fun dispose() {
    cancelAll()
  }

  companion object {
    private const val IDLE_PERIOD = 20000
    private const val POLL_PERIOD = 10000
  }
}
