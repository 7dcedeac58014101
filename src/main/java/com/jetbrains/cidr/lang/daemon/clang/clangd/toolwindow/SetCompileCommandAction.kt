package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder

internal class SetCompileCommandAction: SetClangdProjectData<List<String>>(
    "Set compilation command for the current file",
    AllIcons.Actions.Properties,
    "Enter compilation command",
    "Compilation command for ") {
  /**
   * With no current file the title ends with the prefix alone.
   */
  override fun getDialogTitle(project: Project, dc: DataContext) = super.getDialogTitle(project, dc) + (currentFilePath(dc) ?: "")
  override fun getValue(project: Project, dc: DataContext): String {
    // Without a current file there is nothing to look up, so the dialog starts empty and setValue
    // does nothing.
    val filePath = currentFilePath(dc) ?: return ""
    val commandsMap = getCommandsMap(project)
    val commandLine = commandsMap[filePath]
    return commandLine2Text(commandLine)
  }

  override fun setValue(project: Project, dc: DataContext, text: String) {
    val filePath = currentFilePath(dc) ?: return
    val commandsMap = getCommandsMap(project)
    commandsMap[filePath] = text2CommandLine(text)
  }

  /**
   * Creates and stores the map on first use so later writes land in the same project-held map.
   */
  private fun getCommandsMap(project: Project): MutableMap<String, List<String>?> {
    return project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS) ?: run {
      val newMap = hashMapOf<String, List<String>?>()
      project.putUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS, newMap)
      newMap
    }
  }

  private fun text2CommandLine(text: String?): List<String>? {
    if (text == null) {
      return null
    }
    // Splits with shell quoting rules, so quoted arguments with spaces stay one entry.
    return CidrSwitchBuilder.parseArgs(text, CidrCompilerSwitches.Format.BASH_SHELL)
  }

  /**
   * Joins with single spaces and quotes arguments with shell rules, so an argument with spaces reads
   * back as one argument.
   */
  private fun commandLine2Text(commandLine: List<String>?): String {
    if (commandLine == null) {
      return ""
    }
    val sb = StringBuilder()
    for (o in commandLine.withIndex()) {
      if (o.index > 0) {
        sb.append(" ")
      }
      sb.append(quoteArg(o.value))
    }
    return sb.toString()
  }

  private fun quoteArg(arg: String): String {
    if (arg.isNotEmpty() && arg.none { it.isWhitespace() || it in "'\"\\$`" }) {
      return arg
    }
    return "'" + arg.replace("'", "'\\''") + "'"
  }
}
