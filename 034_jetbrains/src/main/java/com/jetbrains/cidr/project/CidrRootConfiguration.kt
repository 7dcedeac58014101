package com.jetbrains.cidr.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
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

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CidrRootConfiguration = project.service<CidrRootConfiguration>()
  }
}
