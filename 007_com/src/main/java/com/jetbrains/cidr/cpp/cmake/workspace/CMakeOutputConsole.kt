package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The output of CMake in the CMake tool window: one tab per loaded profile (by its index in the
 * reload), holding the output of the CMake process and the messages reported for the profile.
 */
class CMakeOutputConsole {
  /** A way out of a reported problem: the text of its link and what following it does. */
  class Fix(val text: String, val action: Runnable)

  private val tabs = ConcurrentHashMap<Int, StringBuffer>()

  private fun tab(index: Int): StringBuffer = tabs.computeIfAbsent(index) { StringBuffer() }

  /** The text of the tab at [index] (empty when nothing was shown there). */
  fun getText(index: Int): String = tabs[index]?.toString() ?: ""

  /** Shows the message in the tab at [index], as "LEVEL file:line: text", followed by the fix's link text. */
  fun reportMessage(index: Int, message: CMakeMessage, fix: Fix? = null) {
    val location = message.file?.let { file -> " " + file.path + (message.line?.let { ":$it" } ?: "") + ":" } ?: ""
    tab(index).append(message.level.name).append(location).append(' ').append(message.text).append('\n')
    if (fix != null) tab(index).append("  ").append(fix.text).append('\n')
  }

  /** Shows in the tab at [index] what the CMake process of the profile prints, from the project directory it runs in. */
  fun attachConsoleToProcess(index: Int, profileInfo: CMakeProfileInfo, projectDir: Path?, handler: ProcessHandler) {
    tab(index).append("-- ").append(profileInfo.profile.name).append(projectDir?.let { " ($it)" } ?: "").append('\n')
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        tab(index).append(event.text)
      }
    })
  }

  companion object {
    /** The profile whose CMake output the console of [e] shows; null outside a profile's console. */
    @JvmStatic
    fun findCurrentConsoleProfile(project: Project, e: AnActionEvent): CMakeProfileInfo? =
      (e.getData(LangDataKeys.CONSOLE_VIEW) as? CMakeConsoleViewImpl)?.profileInfo
  }
}
