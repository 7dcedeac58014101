/*
 * Connects Swift package manifests to the IDE's detection of unlinked external projects.
 * isBuildFile and isLinkedProject let the platform decide whether a manifest found in the project
 * still needs linking. linkAndLoadProject turns a path into a package root directory and hands it
 * to the project's workspace. subscribe forwards link and unlink events from the Swift package
 * settings to the platform's listener.
 */
package com.jetbrains.swift.swiftpm.project.autolink

import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.SwiftPackageManagerSettings
import com.jetbrains.swift.swiftpm.SwiftPackageManagerSettingsListenerAdapter
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings
import java.io.File

class SwiftPackageUnlinkedProjectAware : ExternalSystemUnlinkedProjectAware {
  override val systemId: ProjectSystemId
    get() = SwiftPackageManagerConstants.SYSTEM_ID

  override fun isBuildFile(project: Project, buildFile: VirtualFile): Boolean =
    SwiftPackageManifest.isValid(buildFile)

  /**
   * externalProjectPath is ignored: the answer depends only on the project's single workspace, so
   * every path reports linked once that workspace is linked or is a dependent workspace.
   */
  override fun isLinkedProject(project: Project, externalProjectPath: String): Boolean {
    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    return workspace.isLinked || workspace.isDependentWorkspace
  }

  override fun linkAndLoadProject(project: Project, externalProjectPath: String) {

    // The package root is the directory containing the manifest found from the given path, which
    // is why parent is taken from the manifest's own path rather than using externalProjectPath
    // directly.
    val packageRootPath = SwiftPackageManifest.find(File(externalProjectPath))?.toPath()
    if (packageRootPath != null) {
      val workspace = SwiftPackageManagerWorkspace.getInstance(project)
      workspace.linkAndLoad(packageRootPath.parent)
    }
    else {
      // A missing manifest is logged as an error instead of thrown, and the workspace is left
      // untouched.
      SwiftPackageManagerLog.LOG.error("Failed to link swift package, because no manifest present at $externalProjectPath")
    }

  }

  override fun subscribe(project: Project, listener: ExternalSystemProjectLinkListener, parentDisposable: Disposable) {
    val settings = SwiftPackageManagerSettings.getInstance(project)
    settings.subscribe(object : SwiftPackageManagerSettingsListenerAdapter() {

      // Each linked project's settings produce one onProjectLinked call with its external path,
      // and an empty collection produces none.
      override fun onProjectsLinked(settings: Collection<SwiftPackageManagerProjectSettings>) {
        for (linkedProjectSettings in settings) {
          val externalProjectPath = linkedProjectSettings.externalProjectPath
          listener.onProjectLinked(externalProjectPath)
        }
      }

      // Unlinked paths are forwarded unchanged, one listener call per path in the set.
      override fun onProjectsUnlinked(linkedProjectPaths: Set<String>) {
        for (path in linkedProjectPaths) {
          listener.onProjectUnlinked(path)
        }
      }
    }, parentDisposable)
  }
}
