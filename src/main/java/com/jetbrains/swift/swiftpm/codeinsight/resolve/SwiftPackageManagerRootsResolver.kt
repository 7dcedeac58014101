/*
 * Locates or creates the directory holding a SwiftPM target's sources under a package root, with
 * one instance per project obtained through the project service lookup. An explicit manifest path
 * takes priority; otherwise conventional folder names are searched, and creation falls back to
 * Tests or Sources plus the target name.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest

/**
 * An interface to find source roots for SwiftPM modules.
 */
class SwiftPackageManagerRootsResolver(val project: Project) {
  companion object {
    fun getInstance(project: Project): SwiftPackageManagerRootsResolver = project.getService(
      SwiftPackageManagerRootsResolver::class.java)
  }

  fun getSourceRoot(rootDir: VirtualFile, targetInfo: SwiftPackageManifest.Target): VirtualFile? {
    val path = targetInfo.path
    if (path != null) {
      // An explicit path that does not exist yields null, with no fallback to the conventional
      // folders.
      return rootDir.findFileByRelativePath(path)
    }
    val validDirs = when {
      targetInfo.isTest -> arrayOf("Tests", "Sources", "Source", "src", "srcs")
      else -> arrayOf("Sources", "Source", "src", "srcs")
    }
    // Folders are tried in array order, and the first one that has a child named after the target
    // wins. For example, target Foo resolves to Sources/Foo before src/Foo.
    for (dir in validDirs) {
      val file = rootDir.findFileByRelativePath(dir)
      if (file != null) file.findFileByRelativePath(targetInfo.name)?.let { return it }
    }
    return null
  }

  /**
   * Auto-create an empty source folder.
   */
  fun createDefaultSourceRoot(rootDir: VirtualFile, targetInfo: SwiftPackageManifest.Target): VirtualFile {
    val path = targetInfo.path
               ?: "${if (targetInfo.isTest) "Tests" else "Sources"}/${targetInfo.name}"
    // Changes to the VFS must run inside a write action, and a directory that already exists is
    // reused.
    return runWriteAction { VfsUtil.createDirectoryIfMissing(rootDir, path) }
  }
}
