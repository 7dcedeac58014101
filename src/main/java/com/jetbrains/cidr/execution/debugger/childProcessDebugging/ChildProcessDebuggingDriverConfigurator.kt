/*
 * Turns on child-process debugging for LLDB debug sessions on Windows, when both the registry flag
 * and the user setting allow it. The rules come from a project rules file. If there is no file, or
 * it fails to parse, a default rule that attaches to every child is used. The work runs as a
 * command posted to the debug process. It stores the rules on the process as user data, then sends
 * one "child-process-debug" command string built from them to the LLDB driver.
 */
package com.jetbrains.cidr.execution.debugger.childProcessDebugging

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessConfigurator
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.lldb.DebuggerCommandContext
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration
import java.nio.file.Files
import java.util.concurrent.CompletableFuture

class ChildProcessDebuggingDriverConfigurator : CidrDebugProcessConfigurator {
  override fun configure(process: CidrDebugProcess) {
    // On any platform other than Windows nothing is configured, and the rest of the checks are
    // skipped.
    if (!SystemInfo.isWindows) return

    if (process.runParameters.debuggerDriverConfiguration !is LLDBDriverConfiguration) return
    if (!Registry.`is`("cidr.debugger.lldb.child.process.debugging.enabled")) {
      CidrDebuggerLog.LOG.debug("ChildProcessDebuggingDriverConfigurator - child process debugging is disabled through registry")
      return
    }
    val settings = CidrDebuggerSettings.getInstance().childProcessDebuggingSettings
    if (!settings.useChildProcessDebugging) {
      CidrDebuggerLog.LOG.debug("ChildProcessDebuggingDriverConfigurator - child process debugging is disabled")
      return
    }

    configureChildProcessDebugging(process)
  }

  /**
   * The returned future from postCommand is ignored by configure, so a failure inside the lambda
   * does not reach the caller.
   */
  private fun configureChildProcessDebugging(process: CidrDebugProcess): CompletableFuture<Void> {
    return process.postCommand { driver ->
      if (driver is LLDBDriver) {
        val project = process.project
        val rules: DebuggingRules? = tryGetRulesFromFile(project)
        if (rules == null) {
          CidrDebuggerLog.LOG.debug("ChildProcessDebuggingDriverConfigurator - no rules found")
          return@postCommand
        }
        // The rules are saved under DEBUGGER_CHILD_PROCESS_RULES before the command is sent, so
        // code holding the process can read the rules that were applied.
        process.putUserData(
          DEBUGGER_CHILD_PROCESS_RULES,
          rules
        )
        val rulesString = createDebuggingRulesString(rules)
        CidrDebuggerLog.LOG.debug("ChildProcessDebuggingDriverConfigurator - configuring child process debugging with rules: $rulesString")
        // The command is sent without an execution context, since it sets a debugger-wide option
        // and does not act on a thread or frame.
        driver.executeDebuggerCommand(
          DebuggerCommandContext.Builder().withoutExecutionContext().build(), rulesString
        )
      }
    }
  }

  private fun tryGetRulesFromFile(project: Project): DebuggingRules? {
    val rulesPath = getRulesFilePath(project)
    // A null path and a path to a missing file are handled the same way: both fall back to the
    // attach-all default.
    if (rulesPath == null || !Files.exists(rulesPath)) {
      CidrDebuggerLog.LOG.debug("ChildProcessDebuggingDriverConfigurator - no rules file found, using default rule with attach = true")
      return getDefaultDebuggingRules()
    }
    val parseResult = parseChildProcessDebuggingFileFormat(rulesPath)
    return when (parseResult) {
      is ParseResult.Success -> parseResult.debuggingRules
      is ParseResult.Error -> {
        CidrDebuggerLog.LOG.warn("ChildProcessDebuggingDriverConfigurator - failed to parse rules file: ${parseResult.message}")
        XDebuggerManagerImpl.getNotificationGroup().createNotification(parseResult.message, NotificationType.WARNING)
          .notify(project)
        getDefaultDebuggingRules()
      }
    }
  }

  private fun getDefaultDebuggingRules(): DebuggingRules {
    return DebuggingRules(DefaultRule(true), emptyList())
  }

  // Builds the "child-process-debug" command: one ^<JB<name#JB_CMD#cmd#JB_ACT#action>JB>$ entry per rule,
  // followed by a catch-all entry for the default rule.
  private fun createDebuggingRulesString(rules: DebuggingRules): String {
    val result = StringBuilder("child-process-debug ")
    val startToken = "^<JB<"
    val cmdToken = "#JB_CMD#"
    val actToken = "#JB_ACT#"
    val attachToken = "attach"
    val passToken = "pass"
    val endToken = ">JB>$"
    // A null field is written as "*". For example, processName "a.exe", a null commandLine and
    // attach=false give "^<JB<a.exe#JB_CMD#*#JB_ACT#pass>JB>$".
    rules.attachRules.forEach {
      result.append(startToken)
      result.append(it.processName ?: "*")
      result.append(cmdToken)
      result.append(it.commandLine ?: "*")
      result.append(actToken)
      result.append(if (it.attach) attachToken else passToken)
      result.append(endToken)
    }
    // The catch-all entry is appended after all specific rules.
    result.append(startToken)
    result.append("*")
    result.append(cmdToken)
    result.append("*")
    result.append(actToken)
    result.append(if (rules.defaultRule.attach) attachToken else passToken)
    result.append(endToken)

    return result.toString()
  }
}
