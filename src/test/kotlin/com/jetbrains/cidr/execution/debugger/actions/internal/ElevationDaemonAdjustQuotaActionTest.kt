/*
 * Checks the elevation quota action: a number of seconds typed into its input dialog becomes the
 * quota in milliseconds. A cancelled dialog keeps the current quota, cut down to whole seconds.
 * The input dialog and the quota are global, so both are restored in finally.
 */
package com.jetbrains.cidr.execution.debugger.actions.internal

import com.intellij.execution.process.elevation.settings.ElevationSettings
import com.intellij.execution.process.mediator.daemon.QuotaOptions
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestInputDialog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ElevationDaemonAdjustQuotaActionTest {
  @Test
  fun theTypedSecondsBecomeTheQuotaAndACancelKeepsWholeSeconds() {
    val settings = ElevationSettings.getInstance()
    // Kept so the application-wide quota can be restored afterwards.
    val previous = settings.quotaOptions
    var typed: String? = "90"
    // The dialog answers whatever typed holds when it is shown; setTestInputDialog returns the
    // dialog it replaces, so it can be put back.
    val dialog = Messages.setTestInputDialog(TestInputDialog { typed })
    try {
      // The action needs nothing from the context, so an empty one is passed.
      fun perform() = ElevationDaemonAdjustQuotaAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext.EMPTY_CONTEXT))
      perform()
      // "90" seconds becomes 90 000 ms.
      assertEquals(QuotaOptions(90_000), settings.quotaOptions)

      settings.quotaOptions = QuotaOptions(1_500)
      // A null answer is what a cancelled dialog returns.
      typed = null
      perform()
      // Cancelling keeps the current quota in whole seconds: 1 500 ms becomes 1 000 ms.
      assertEquals(QuotaOptions(1_000), settings.quotaOptions)
    }
    finally {
      Messages.setTestInputDialog(dialog)
      // Restores the quota saved before the test.
      settings.quotaOptions = previous
    }
  }
}
