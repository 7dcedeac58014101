// Stand-in for the host's rider RiderCodeCompletionExtraSettings: the completion options the host keeps for the backend.
package com.jetbrains.rider.completion

import com.intellij.openapi.application.ApplicationManager

class RiderCodeCompletionExtraSettings {
  var showSignatures: Boolean = true

  companion object {
    private val DEFAULT = RiderCodeCompletionExtraSettings()

    @JvmStatic
    fun getInstance(): RiderCodeCompletionExtraSettings =
      ApplicationManager.getApplication().getService(RiderCodeCompletionExtraSettings::class.java) ?: DEFAULT
  }
}
