/*
 * Posts preset notifications under one group id. One function posts a notification with the given
 * actions attached. The other builds an expiring action that re-posts each problem held by
 * PresetProblemReportingService as its own warning when clicked.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.presets.problems.PresetProblemReportingService

const val PRESETS_NOTIFICATION_GROUP: String = "CMake Presets"

fun showPresetNotification(project: Project, title: String, message: String, type: NotificationType, actions: List<NotificationAction>) {
  Notification(PRESETS_NOTIFICATION_GROUP, title, message, type).addActions(actions).notify(project)
}

/** Lists the problems of the last presets load in the notification's place. */
fun getShowProblemsAction(project: Project): NotificationAction =
  NotificationAction.createExpiring(CLionCMakeBundle.message("notification.action.presets.show.problems")) { _, _ ->
    project.service<PresetProblemReportingService>().problems.forEach {
      // Posts one warning per problem, so three problems give three notifications and an empty
      // list posts nothing.
      Notification(PRESETS_NOTIFICATION_GROUP, it.text, NotificationType.WARNING).notify(project)
    }
  }
