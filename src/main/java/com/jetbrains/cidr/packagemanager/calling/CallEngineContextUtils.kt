package com.jetbrains.cidr.packagemanager.calling

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager

/**
 * The notifications of a finished task, for callers that hold the context as a value rather than
 * as the receiver of a chain link.
 */
class CallEngineContextUtils {
  companion object {
    fun showInfo(context: CallEngineStatusContext.SuccessfulContext<*>, message: String, actions: List<AnAction> = listOf()) {
      context.showInfo(message, actions)
    }

    fun showWarn(context: CallEngineStatusContext.SuccessfulContext<*>, message: String, actions: List<AnAction> = listOf()) {
      context.showWarn(message, actions)
    }

    fun showError(context: CallEngineStatusContext.FailedContext, message: String, actions: List<AnAction> = listOf()) {
      context.showError(message, actions)
    }

    fun showErrorWithOutputLink(context: CallEngineStatusContext.FailedContext, message: String, pm: VCPKGPackageManager) {
      context.showErrorWithOutputLink(message, pm)
    }
  }
}
