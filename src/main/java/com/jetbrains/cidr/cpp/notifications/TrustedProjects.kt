/*
 * Builds the CMake prompts shown for a project that is not marked trusted. The first is a
 * notification with a link that reloads the CMake project and a link that opens help. The second
 * is a confirmation dialog whose Boolean answer decides whether loading proceeds. JvmName sets the
 * class name under which Java callers see these top-level functions.
 */
@file:JvmName("CMakeTrustedProjectsNotificationsKt")
package com.jetbrains.cidr.cpp.notifications

import com.intellij.ide.IdeBundle
import com.intellij.ide.impl.confirmLoadingUntrustedProject
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.actions.ReloadCMakeProjectAction

fun showUntrustedCMakeNotification(project: Project) {
   val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("CMake Trusted Projects Group")
   val notification = notificationGroup.createNotification(CLionCMakeBundle.message(
     "notification.cmake.project.is.not.trusted"), NotificationType.INFORMATION)
   // One action instance is created per notification and reused each time its trust link is
   // clicked.
   val reloadCMakeAction = ReloadCMakeProjectAction()
   // KEEP_LEFTMOST keeps the first-added trust link visible when the actions collapse.
   notification.collapseActionsDirection = Notification.CollapseActionsDirection.KEEP_LEFTMOST
   notification.addAction(NotificationAction.create(IdeBundle.message("untrusted.project.notification.trust.link")) { e, n ->
      if (e != null) {
         reloadCMakeAction.actionPerformed(e)
         n.expire()
      }
   })
   notification.addAction(NotificationAction.createSimple(IdeBundle.message("untrusted.project.notification.read.more.link")) {
      HelpManager.getInstance().invokeHelp("Project_security")
   })
   notification.notify(project)
}

fun showUntrustedProjectLoadDialog(project: Project): Boolean {
   // Title and text get the same arguments, so both name CMake.
   val title = IdeBundle.message("untrusted.project.dialog.title", CLionCMakeBundle.message("cmake"), 1)
   val text = IdeBundle.message("untrusted.project.dialog.text", CLionCMakeBundle.message("cmake"), 1)
   val trustButtonText = IdeBundle.message("untrusted.project.dialog.trust.button")
   val distrustButtonText = IdeBundle.message("untrusted.project.dialog.distrust.button")

   return confirmLoadingUntrustedProject(project, title, text, trustButtonText, distrustButtonText)
}
