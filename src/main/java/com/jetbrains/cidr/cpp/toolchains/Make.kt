/*
 * Finds the version of a make executable by running it with --version through the toolchain's
 * environment and host. The first output line is then parsed into a ToolVersion.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.util.text.nullize
import com.jetbrains.cidr.ToolVersion
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import java.util.regex.Pattern

class Make(executable: File, private val environment: CPPEnvironment) : BuildTool(executable) {
  private val toolSet: CPPToolSet = environment.toolSet

  @Throws(ExecutionException::class)
  override fun readVersion(): String? {
    val commandLine = GeneralCommandLine()
    environment.prepare(commandLine, CidrToolEnvironment.PrepareFor.BUILD)
    commandLine.setExePath(myExecutable.path)
    commandLine.addParameter("--version")
    val host = environment.hostMachine
    // Waits up to 10000 ms for the process.
    val output = host.runProcess(commandLine, 10000)
    // Only the first stdout line is kept; empty or blank output gives null.
    val result = output.stdout.lines().firstOrNull().nullize(true)
    if (CPPLog.LOG.isDebugEnabled()) {
      CPPLog.logReadVersion("Make", myExecutable, result)
    }
    return result
  }

  override fun readToolVersion(): ToolVersion? {
    // With no readable version line, the method returns null and no parse is attempted.
    val reply = readVersion() ?: return null
    return ToolVersion.parse(reply, arrayOf<Pattern?>(CPPToolchainsUtil.VERSION_PATTERN))
  }
}
