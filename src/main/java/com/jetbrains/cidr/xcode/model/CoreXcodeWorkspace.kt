/*
 * Describes the Xcode workspace a project exposes, with defaults that report no projects, no build
 * settings and no trackers. The nested `EMPTY` class uses only those defaults. The companion
 * stores one workspace per IDE project in its user data, so `getInstance` returns null until
 * `setInstance` has run.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider

import kotlin.jvm.JvmStatic

interface CoreXcodeWorkspace {
  val allProjects: List<PBXProjectFile>
    get() = emptyList()

  fun findProject(xcodeProjFile: VirtualFile?): PBXProjectFile? = null

  /**
   * Only checks `isWritable` and never tries to make a file writable; with no arguments it returns
   * true.
   */
  fun ensureFilesWritable(vararg files:  VirtualFile): Boolean = files.all { it.isWritable }
  val derivedBuildLocationPaths: BuildLocationPaths?
    get() = null

  fun getPreferredBuildSettingsProvider(reference: PBXReference): BuildSettingsProvider? = null

  fun fireProjectChangedNotifications(notifications: Notifications) {}

  /**
   * A class rather than an object, so each `EMPTY()` call creates a distinct instance.
   */
  class EMPTY : CoreXcodeWorkspace
  val xcodeProjectTrackers: XcodeProjectTrackers?
    get() = null

  companion object {
    private val XCODE_WORKSPACE_KEY: Key<CoreXcodeWorkspace> = Key.create("XCODE_WORKSPACE")

    @JvmStatic
    fun getInstance(project: Project): CoreXcodeWorkspace? {
      return project.getUserData(XCODE_WORKSPACE_KEY)
    }

    @JvmStatic
    fun setInstance(project: Project, workspace: CoreXcodeWorkspace) {
      // Replaces any workspace stored earlier for this project.
      project.putUserData(XCODE_WORKSPACE_KEY, workspace)
    }
  }
}
