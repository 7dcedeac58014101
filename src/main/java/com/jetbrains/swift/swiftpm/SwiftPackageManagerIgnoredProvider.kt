/*
 * Tells version control to ignore everything under the SwiftPM workspace's build root. Both the
 * per-file check and the descriptor set read the workspace's buildRoot on every call, so they
 * follow its current state. When there is no build root, nothing is ignored.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.IgnoredBeanFactory
import com.intellij.openapi.vcs.changes.IgnoredFileDescriptor
import com.intellij.openapi.vcs.changes.IgnoredFileProvider
import java.io.File

class SwiftPackageManagerIgnoredProvider : IgnoredFileProvider {

  private fun getWorkspaceBuildRootIfAvailable(project: Project): File? = SwiftPackageManagerWorkspace.getInstance(project).buildRoot

  override fun isIgnoredFile(project: Project, filePath: FilePath): Boolean {
    val root = getWorkspaceBuildRootIfAvailable(project)
    return if (root != null) {
      // Passing false for strict means the build root directory itself also counts as ignored, not
      // only its contents.
      FileUtil.isAncestor(root, filePath.ioFile, false)
    }
    else {
      false
    }
  }

  override fun getIgnoredFiles(project: Project): Set<IgnoredFileDescriptor> {
    val root = getWorkspaceBuildRootIfAvailable(project)
    return if (root != null) {
      // The descriptor gets a system-independent path, so on Windows backslashes become forward
      // slashes before matching.
      setOf(IgnoredBeanFactory.ignoreUnderDirectory(FileUtil.toSystemIndependentName(root.absolutePath), project))
    }
    else {
      setOf()
    }
  }

  override fun getIgnoredGroupDescription(): String = SwiftPackageManagerBundle.message("swift.package.manager.build.directory")
}
