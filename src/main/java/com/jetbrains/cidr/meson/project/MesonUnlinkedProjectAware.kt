/*
 * Lets the platform's unlinked-project support recognise Meson build files, link and load a Meson
 * project from a directory, and follow link changes. Detection goes through MesonUtil.isMesonFile
 * and linking goes through MesonUtil.linkMesonProject. The subscribe method forwards MesonSettings
 * link and unlink events to the platform's ExternalSystemProjectLinkListener.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.external.system.project.AbstractCLionExternalLoadNotificationAware
import com.jetbrains.cidr.meson.MesonUtil
import com.jetbrains.cidr.meson.getID
import com.jetbrains.cidr.meson.settings.MesonSettings
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettingsAdapter

class MesonUnlinkedProjectAware : AbstractCLionExternalLoadNotificationAware() {
  override val systemId: ProjectSystemId = getID()

  override fun isBuildFile(project: Project, buildFile: VirtualFile): Boolean =
    MesonUtil.isMesonFile(buildFile)

  override fun linkAndLoadProject(project: Project, projectDir: VirtualFile) {
    MesonUtil.linkMesonProject(project, projectDir)
  }

  override fun subscribe(
    project: Project,
    listener: ExternalSystemProjectLinkListener,
    parentDisposable: Disposable
  ) {
    val sett = MesonSettings.getInstance(project)
    // The settings subscription is registered with parentDisposable, so its lifetime is tied to
    // that disposable.
    sett.subscribe(object : MesonSettingsAdapter() {
      override fun onProjectsLinked(linkedProjectsSettings: Collection<MesonProjectSettings>) {
        // Each linked settings entry is reported by its external project path, so linking two
        // projects at once produces two onProjectLinked calls.
        linkedProjectsSettings.forEach { listener.onProjectLinked(it.externalProjectPath) }
      }

      override fun onProjectsUnlinked(linkedProjectPaths: Set<String>) {
        // Unlinked projects arrive as a set of paths and are passed on one call per path.
        linkedProjectPaths.forEach { listener.onProjectUnlinked(it) }
      }
    }, parentDisposable)
  }
}
