/*
 * Lets the user set how long the elevation daemon keeps its authorization, through an input
 * dialog. It reads the current QuotaOptions from ElevationSettings, shows its time limit in
 * seconds, and writes back a new QuotaOptions built only from the entered number of seconds,
 * converted to milliseconds.
 */
package com.jetbrains.cidr.execution.debugger.actions.internal

import com.intellij.execution.process.elevation.settings.ElevationSettings
import com.intellij.execution.process.mediator.daemon.QuotaOptions
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import kotlin.time.Duration.Companion.seconds

class ElevationDaemonAdjustQuotaAction : AnAction("Adjust Elevation Quota"), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    ElevationSettings.getInstance().quotaOptions = getNewQuotaOptions(ElevationSettings.getInstance().quotaOptions)
  }

  private fun getNewQuotaOptions(initialOptions: QuotaOptions): QuotaOptions {
    // Integer division drops any fraction of a second, so 90500 ms is shown as 90.
    val initialValue: Int = (initialOptions.timeLimitMs / 1000).toInt()

    val result = Messages.showInputDialog(
      null,
      "Forget current elevation authorization after (sec):",
      "Adjust Elevation Quota",
      null,
      initialValue.toString(),
      object : InputValidator {
        // The -1 fallback makes non-numeric text fail, so only integers of zero or more are
        // accepted.
        override fun checkInput(inputString: String?): Boolean = StringUtil.parseInt(inputString, -1) >= 0
        override fun canClose(inputString: String?): Boolean = checkInput(inputString)
      },
      TextRange.from(0, initialValue.toString().length),
    )
    // A cancelled or unparsable input keeps the current limit
    val seconds = StringUtil.parseInt(result, initialValue)

    // For example, 90 entered becomes a time limit of 90000 ms.
    return QuotaOptions(seconds.seconds.inWholeMilliseconds)
  }
}
