/*
 * Writes the tracer's events to a new temporary file in the user's home directory, named with the
 * prefix "trace." and the suffix ".json". It then posts an information notification that shows the
 * file path. The writer is closed even if writing throws, and the notification is posted only
 * after a successful write.
 */
package com.jetbrains.cidr.lang.util.events.impl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.SystemProperties
import com.jetbrains.cidr.lang.util.events.CidrEventTracer
import java.io.File

class DumpTracedEvents : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val outFile = FileUtil.createTempFile(File(SystemProperties.getUserHome()), "trace.", ".json", false, false)
    outFile.bufferedWriter().use { out ->
      CidrEventTracer.getInstance().write(out)
    }

    Notifications.Bus.notify(Notification("System Messages", "JSON trace", "Trace written to ${outFile.path}", NotificationType.INFORMATION))
  }
}
