/*
 * Builds the Vcpkg tool window: clears any existing content, wraps a new PackageManagerContents
 * panel in one non-closeable content tab with a help id, and adds that tab on the event dispatch
 * thread.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components.PackageManagerContents

class PackageManagerToolWindowFactory : ToolWindowFactory, DumbAware {
  companion object {
    const val TOOL_WINDOW_ID = "Vcpkg"
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    toolWindow.title = "Vcpkg"

    // Clearing first stops repeated calls from stacking duplicate tabs; passing true also disposes
    // the removed contents.
    toolWindow.contentManager.removeAllContents(true)
    val factoryContent = ContentFactory.getInstance()

    val packageManagerContents = PackageManagerContents(project)
    val contentVcpkg = factoryContent.createContent(packageManagerContents, PackageManagerBundle.message("toolwindow.name.vcpkg"), false)

    // The panel is disposed together with its content tab.
    contentVcpkg.disposer = packageManagerContents
    contentVcpkg.helpId = "package.manager.c.cpp"
    contentVcpkg.isCloseable = false

    runInEdt { toolWindow.contentManager.addContent(contentVcpkg) }
  }
}
