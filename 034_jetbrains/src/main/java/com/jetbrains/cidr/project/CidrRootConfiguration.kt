package com.jetbrains.cidr.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The roots the user marked by hand as sources, libraries or excluded; a change is published on [CidrRootConfigurationListener.TOPIC].
 */
@Service(Service.Level.PROJECT)
class CidrRootConfiguration(private val project: Project) {
  private val mySourceRoots = CopyOnWriteArrayList<File>()
  private val myLibraryRoots = CopyOnWriteArrayList<File>()
  private val myExcludeRoots = CopyOnWriteArrayList<File>()

  fun getSourceRoots(): List<File> = mySourceRoots

  fun getLibraryRoots(): List<File> = myLibraryRoots

  fun getExcludeRoots(): List<File> = myExcludeRoots

  fun setRoots(sourceRoots: Collection<File>, libraryRoots: Collection<File>, excludeRoots: Collection<File>) {
    replace(mySourceRoots, sourceRoots)
    replace(myLibraryRoots, libraryRoots)
    replace(myExcludeRoots, excludeRoots)
    project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC).configurationChanged()
  }

  private fun replace(list: MutableList<File>, files: Collection<File>) {
    list.clear()
    list.addAll(files)
  }

  fun addLibraryRoot(file: VirtualFile) {
    setRoots(mySourceRoots, myLibraryRoots + VfsUtilCore.virtualToIoFile(file), myExcludeRoots)
  }

  fun addExcludeRoots(files: Collection<VirtualFile>) {
    setRoots(mySourceRoots, myLibraryRoots, myExcludeRoots + files.map(VfsUtilCore::virtualToIoFile))
  }

  private val myEnabledModules = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CidrRootConfiguration = project.service<CidrRootConfiguration>()

    /** Modules whose roots this configuration manages; the mark-root actions work only on them. */
    @JvmStatic
    fun setEnabledFor(module: Module, enabled: Boolean) {
      val modules = getInstance(module.project).myEnabledModules
      if (enabled) modules.add(module.name) else modules.remove(module.name)
    }

    @JvmStatic
    fun isEnabledFor(module: Module): Boolean = module.name in getInstance(module.project).myEnabledModules
  }
}
