package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import java.nio.file.Path

/**
 * What one reload of a Meson project works with: the project, its task, the linked project's
 * settings, the listener the reload reports to and
 * how a configured build directory is treated.
 */
class MesonResolverContext(
  val project: Project,
  val taskId: ExternalSystemTaskId,
  val projectPath: Path,
  val projectSettings: MesonProjectSettings,
  val listener: ExternalSystemTaskNotificationListener,
  val resolverPolicy: MesonResolverPolicy = MesonResolverPolicy(),
) {
  /**
   * The event messages are reported under; the task's root event until a step starts its own.
   */
  var currentEvent: MesonEventData = MesonEventData.fakeRootEvent(taskId)

  /**
   * Reports why the reload failed as an error under the current event, with the issue's fixes.
   */
  fun reportFailure(ex: Exception) {
    val issue = ExceptionIssue.createFrom(ex, currentEvent)
    listener.onStatusChange(ExternalSystemBuildEvent(taskId, BuildIssueEventImpl(currentEvent.id ?: "", issue, MessageEvent.Kind.ERROR)))
  }
}
