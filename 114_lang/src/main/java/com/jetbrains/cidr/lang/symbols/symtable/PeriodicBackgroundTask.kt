/*
 * Runs a background job repeatedly while the user is idle. schedule() arms the alarm for 20
 * seconds, and run() is the alarm callback. It stops for good when shouldStop is true, polls again
 * in 10 seconds when shouldRun is false, and otherwise starts the job on a pooled thread and
 * re-arms the alarm afterwards.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.ide.PowerSaveMode
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.Alarm

abstract class PeriodicBackgroundTask : Disposable {
  companion object {
    private const val IDLE_PERIOD = 20_000 // 20 seconds
    private const val POLL_PERIOD = 10_000 // 10 seconds
  }
  private val alarm = Alarm()

  protected abstract fun runInBackground()

  protected abstract fun shouldStop(): Boolean

  protected open fun shouldRun(): Boolean {
    return !PowerSaveMode.isEnabled() && ApplicationManager.getApplication().getIdleTime() >= IDLE_PERIOD
  }

  fun schedule() {
    schedule(IDLE_PERIOD)
  }

  private fun cancelAll() {
    alarm.cancelAllRequests()
  }

  private fun run() {
    if (shouldStop()) return

    if (!shouldRun()) {
      schedule(POLL_PERIOD)
      return
    }

    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        runInBackground()
      } finally {
        // Rescheduling sits in finally so that an exception from the job does not end the cycle.
        schedule(POLL_PERIOD)
      }
    }
  }

  private fun schedule(delayMillis: Int) {
    // Cancelling first leaves at most one pending request, even when schedule is called
    // repeatedly.
    cancelAll()
    alarm.addRequest(this::run, delayMillis)
  }

  override fun dispose() {
    cancelAll()
  }
}
