/*
 * Holds one notification line with an optional action; an empty text marks a separator, and the
 * companion factories build each kind.
 */
package com.jetbrains.cidr.xcode

import com.intellij.notification.NotificationType
import com.jetbrains.cidr.CocoaCommonBundle
import java.io.File

data class Message(
  val type: NotificationType,
  val message: String,
  val action: Action?
) {
  init {
    // A message that carries an action must have text, since an empty text is what marks a
    // separator.
    if (action != null) XCLog.LOG.assertTrue(message.isNotEmpty())
  }

  override fun toString(): String {
    // Separators print as a dashed rule and omit their type.
    if (message.isEmpty()) return "-----"
    return if (action != null) "$type:$message -> $action" else "$type:$message"
  }

  companion object {
    fun newBundleMessage(type: NotificationType, message: String, vararg params: Any): Message = newMessage(type, CocoaCommonBundle.message(message, *params))

    fun newMessage(type: NotificationType, message: String): Message = Message(type, message, null)

    fun newSeparator(): Message = Message(NotificationType.INFORMATION, "", null)

    fun newSwitchMessage(message: String, switchTo: File): Message = Message(NotificationType.INFORMATION, message, SwitchXcodeAction(switchTo))

    fun newSelectXcodeManuallyMessage(message: String): Message = Message(NotificationType.INFORMATION, message, OpenXcodeSettingsAction)
  }
}
