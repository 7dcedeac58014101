/*
 * Holds the static helpers for coverage runs. They attach a project and tool environment to a
 * configuration's current suite, show balloons in the Coverage tool window and delete or move
 * output files by extension on a HostMachine. The batch variants run one `find` process, but only
 * on Linux hosts whose name does not start with WSL. When batch mode does not apply, or `find`
 * reports failure, they fall back to per-file java.nio operations.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.BaseCoverageSuite
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.system.OS
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.swing.event.HyperlinkListener

class CidrCoverageUtil {
  companion object {
    /**
     * The limit for a batch `find` process is 60000 ms, one minute.
     */
    private const val TIMEOUT_IN_MS = 60000

    /**
     * Gives null for a null suite or for any suite that is not a CidrCoverageSuite.
     */
    fun getEnvironment(coverageSuite: CoverageSuite?): CidrToolEnvironment? =
      (coverageSuite as? CidrCoverageSuite)?.toolEnvironment

    /**
     * getOrCreate makes sure the configuration has coverage settings before its current suite is
     * read; the project is set first and the environment is stored only on CidrCoverageSuite
     * instances.
     */
    fun prepareCoverageSuite(configuration: RunConfigurationBase<*>, environment: CidrToolEnvironment, project: Project) {
      val coverageSuite = CoverageEnabledConfiguration.getOrCreate(configuration).currentCoverageSuite
      (coverageSuite as BaseCoverageSuite?)?.setProject(project)
      setEnvironment(coverageSuite, environment)
    }

    private fun setEnvironment(coverageSuite: CoverageSuite?, environment: CidrToolEnvironment) {
      if (coverageSuite is CidrCoverageSuite)
        coverageSuite.toolEnvironment = environment
    }

    fun showBalloon(message: @NlsContexts.PopupContent String, messageType: MessageType, hyperlinkListener: HyperlinkListener? = null, project: Project) {
      // Tool window calls are made on the event dispatch thread; if no "Coverage" tool window is
      // registered, nothing is shown.
      runInEdt {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow = toolWindowManager.getToolWindow("Coverage") ?: return@runInEdt
        // The stripe button is made visible so that the balloon has an anchor in the tool window
        // strip.
        toolWindow.setShowStripeButton(true)
        toolWindowManager.notifyByBalloon("Coverage", messageType, message, null, hyperlinkListener)
      }
    }

    /**
     * This throws if the configuration is not a RunConfigurationBase or has no coverage runner
     * assigned.
     */
    fun getCoverageRunner(configuration: RunConfiguration): CoverageRunner =
      CoverageEnabledConfiguration.getOrCreate(configuration as RunConfigurationBase<*>).coverageRunner!!

    /**
     * Gives null when the suite is not a BaseCoverageSuite or its configuration is not a
     * RunConfiguration.
     */
    fun getRunConfiguration(coverageSuite: CoverageSuite?): RunConfiguration? =
      (coverageSuite as? BaseCoverageSuite)?.configuration as? RunConfiguration

    @Throws(IOException::class, ExecutionException::class)
    fun deleteFilesWithExtensionsSequentially(
      hostMachine: HostMachine,
      sourceDir: Path,
      recursive: Boolean,
      vararg extensions: String
    ) =
      hostMachine.findFilesWithExtension(sourceDir, recursive, *extensions).forEach {
        // Files are deleted one by one, so an exception here stops the loop and leaves the later
        // matches in place.
        Files.delete(it)
      }

    @Throws(IOException::class, ExecutionException::class)
    fun deleteFilesWithExtensionsInBatchMode(
      hostMachine: HostMachine,
      sourceDir: Path,
      recursive: Boolean,
      vararg extensions: String
    ) {
      // buildSearchPattern reads extensions[0], so an empty array must stop here before it is
      // called.
      if (extensions.isEmpty())
        return

      if (isBatchModeApplicable(hostMachine)) {
        // -delete comes after the grouped name tests, so it removes only regular files that match.
        val deletionSucceeded = executeBatchFindCommand(hostMachine, sourceDir.toString(), recursive, extensions, listOf("-delete"))
        if (deletionSucceeded) return
        cidrCoverageLog.warn("Failed to delete files in batch, fallback to sequential removal")
      }

      deleteFilesWithExtensionsSequentially(hostMachine, sourceDir, recursive, *extensions)
    }

    @Throws(IOException::class, ExecutionException::class)
    fun moveFilesWithExtensionsSequentially(
      hostMachine: HostMachine,
      sourceDir: Path,
      targetDir: Path,
      recursive: Boolean,
      vararg extensions: String
    ) =
      hostMachine.findFilesWithExtension(sourceDir, recursive, *extensions).forEach {
        // Only the file name is kept, so with a recursive search, matches of the same name from
        // different subdirectories replace one another in targetDir.
        val target = hostMachine.getPath(targetDir.toString(), it.fileName.toString())
        Files.move(it, target, StandardCopyOption.REPLACE_EXISTING)
      }

    @Throws(IOException::class, ExecutionException::class)
    fun moveFilesWithExtensionInBatchMode(
      hostMachine: HostMachine,
      sourceDir: Path,
      targetDir: Path,
      recursive: Boolean,
      vararg extensions: String
    ) {
      if (extensions.isEmpty())
        return

      if (isBatchModeApplicable(hostMachine)) {
        // mv runs once per match; ";" is its own argument with no shell in between, so it needs no
        // escaping.
        val moveArgs = listOf("-exec", "mv", "{}", targetDir.toString(), ";")
        val moveSucceeded = executeBatchFindCommand(hostMachine, sourceDir.toString(), recursive, extensions, moveArgs)
        if (moveSucceeded) return
        cidrCoverageLog.warn("Failed to move files in batch, fallback to sequential moving")
      }

      moveFilesWithExtensionsSequentially(hostMachine, sourceDir, targetDir, recursive, *extensions)
    }

    private fun executeBatchFindCommand(
      hostMachine: HostMachine,
      workingDir: String,
      recursive: Boolean,
      extensions: Array<out String>,
      extraArguments: List<String>
    ): Boolean {
      // For example, a non-recursive call with ".gcda" and ".gcno" builds `find -maxdepth 1 -type
      // f ( -name *.gcda -or -name *.gcno ) <extra>`, run inside workingDir, so the paths it finds
      // are relative to it.
      val findCommandLine = GeneralCommandLine("find").apply {
        if (!recursive) {
          withParameters("-maxdepth", "1")
        }
        withParameters("-type", "f")
        withParameters(buildSearchPattern(extensions))
        withParameters(extraArguments)
        withWorkDirectory(workingDir)
      }

      val handler = hostMachine.runProcess(findCommandLine, TIMEOUT_IN_MS)
      // The result of checkSuccess decides whether the callers return or fall back to the
      // sequential path.
      return CidrToolsUtil.checkSuccess(findCommandLine, handler, cidrCoverageLog)
    }

    private fun buildSearchPattern(extensions: Array<out String>): List<String> =
      mutableListOf<String>().apply {
        add("(")
        add("-name")
        // A "*" is put before each extension, so a caller who wants the dot must include it in the
        // extension.
        add("*" + extensions[0])

        for (i in 1..<extensions.size) {
          add("-or")
          add("-name")
          add("*" + extensions[i])
        }
        // The parentheses group the -or alternatives; without them the action after the pattern
        // would bind only to the last -name test.
        add(")")
      }

    private fun isBatchModeApplicable(hostMachine: HostMachine): Boolean =
      hostMachine.os == OS.Linux && !hostMachine.name.startsWith("WSL", true)
  }
}
