package com.jetbrains.cidr.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The roots the user marks in the project view of a project whose modules the C/C++ workspace
 * manages: library roots and excluded roots, and which modules take part.
 */
@Service(Service.Level.PROJECT)
class CidrRootConfiguration(private val project: Project) {
  private val libraryRoots = LinkedHashSet<VirtualFile>()
  private val excludeRoots = LinkedHashSet<VirtualFile>()
  private val enabledModules = HashSet<String>()

  @Synchronized
  fun addLibraryRoot(file: VirtualFile) {
    libraryRoots.add(file)
  }

  @Synchronized
  fun addExcludeRoots(files: Collection<VirtualFile>) {
    excludeRoots.addAll(files)
  }

  @Synchronized
  fun getLibraryRoots(): List<VirtualFile> = libraryRoots.toList()

  @Synchronized
  fun getExcludeRoots(): List<VirtualFile> = excludeRoots.toList()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CidrRootConfiguration = project.service()

    /** Modules whose roots this configuration manages; the mark-root actions work only on them. */
    @JvmStatic
    fun setEnabledFor(module: Module, enabled: Boolean) {
      val configuration = getInstance(module.project)
      synchronized(configuration) {
        if (enabled) configuration.enabledModules.add(module.name) else configuration.enabledModules.remove(module.name)
      }
    }

    @JvmStatic
    fun isEnabledFor(module: Module): Boolean {
      val configuration = getInstance(module.project)
      return synchronized(configuration) { module.name in configuration.enabledModules }
    }
  }
}
