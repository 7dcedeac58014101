package com.jetbrains.cidr.xcode

import com.intellij.notification.Notification

/**
 * The Xcode installation chosen by the settings, with the notification and messages telling the
 * user about the choice.
 */
class Result(val selectedInstallation: XcodeInstallation,
             val notification: Notification?,
             val messages: List<Message>)

/**
 * What a link of an Xcode selection message does.
 */
interface Action {
  fun run()
}

/**
 * Selects another Xcode installation (its developer directory) in the settings.
 */
data class SwitchXcodeAction(val xcodeBase: java.io.File) : Action {
  override fun run() {
    XcodeSettingsBase.getInstance().setSelectedXcodePath(xcodeBase.path)
  }
}

/**
 * Opens the Xcode settings page, where an installation can be selected by hand.
 */
object OpenXcodeSettingsAction : Action {
  override fun run() {
    com.intellij.openapi.options.ShowSettingsUtil.getInstance().showSettingsDialog(null, "Xcode")
  }

  override fun toString(): String = "OpenXcodeSettingsAction"
}
