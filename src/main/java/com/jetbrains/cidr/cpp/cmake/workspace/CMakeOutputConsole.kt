package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.ContentsUtil
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The output of CMake in the CMake tool window: one tab per loaded profile (by its index in the
 * reload, named after the profile), holding the output of the CMake process and the messages reported for the profile.
 */
class CMakeOutputConsole(private val project: Project) {
  /** A way out of a reported problem: the text of its link and what following it does. */
  class Fix(val text: String, val action: Runnable)

  private val tabs = ConcurrentHashMap<Int, CMakeConsoleViewImpl>()

  init {
    // a new console (a forced load) shows the profiles it loads: the tabs of the console before it leave the window
    ToolWindowManager.getInstance(project).getToolWindow(CMakeToolWindowFactory.TOOLWINDOW_ID)?.contentManager?.let { manager ->
      manager.contents.filter { it.component is CMakeConsoleViewImpl }.forEach { manager.removeContent(it, true) }
    }
  }

  /**
   * The console of the tab at [index], added to the CMake tool window when first shown or when a load shows another profile
   * there: in place of the window's unnamed placeholder, of the tab the index showed before and of an earlier load's tab of the profile.
   */
  private fun tab(index: Int, profileInfo: CMakeProfileInfo? = null): CMakeConsoleViewImpl = tabs.compute(index) { _, old ->
    if (old != null && (profileInfo == null || old.profileInfo?.profile?.name == profileInfo.profile.name)) old
    else CMakeConsoleViewImpl(project, profileInfo).also { console ->
      val contentManager = ToolWindowManager.getInstance(project).getToolWindow(CMakeToolWindowFactory.TOOLWINDOW_ID)?.contentManager
      contentManager?.let { manager ->
        manager.contents.filter { it.component === old || it.displayName == null && it.component !is CMakeConsoleViewImpl }.forEach { manager.removeContent(it, true) }
        ContentsUtil.addOrReplaceContent(manager, manager.factory.createContent(console, profileInfo?.profile?.name, false), false)
      }
    }
  }!!

  /** Removes the tabs from [count] on: a reload that loads [count] profiles keeps no tab of a profile it no longer loads. */
  fun removeTabsFrom(count: Int) {
    val manager = ToolWindowManager.getInstance(project).getToolWindow(CMakeToolWindowFactory.TOOLWINDOW_ID)?.contentManager
    tabs.keys.filter { it >= count }.mapNotNull(tabs::remove)
      .forEach { console -> manager?.contents?.filter { it.component === console }?.forEach { manager.removeContent(it, true) } }
  }

  /** The text of the tab at [index] (empty when nothing was shown there). */
  fun getText(index: Int): String = tabs[index]?.text ?: ""

  /** Shows the message in the tab at [index], as "LEVEL file:line: text", followed by the fix's link text. */
  fun reportMessage(index: Int, message: CMakeMessage, fix: Fix? = null) {
    val location = message.file?.let { file -> " " + file.path + (message.line?.let { ":$it" } ?: "") + ":" } ?: ""
    tab(index).print(message.level.name + location + " " + message.text + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    if (fix != null) tab(index).print("  " + fix.text + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
  }

  /** Shows in the tab at [index] what the CMake process of the profile prints, from the project directory it runs in. */
  fun attachConsoleToProcess(index: Int, profileInfo: CMakeProfileInfo, projectDir: Path?, handler: ProcessHandler) {
    tab(index, profileInfo).print("-- " + profileInfo.profile.name + (projectDir?.let { " ($it)" } ?: "") + "\n", ConsoleViewContentType.SYSTEM_OUTPUT)
    tab(index).attachToProcess(handler)
  }

  companion object {
    /** The profile whose CMake output the console of [e] shows; null outside a profile's console. */
    @JvmStatic
    fun findCurrentConsoleProfile(project: Project, e: AnActionEvent): CMakeProfileInfo? =
      (e.getData(LangDataKeys.CONSOLE_VIEW) as? CMakeConsoleViewImpl)?.profileInfo
  }
}
