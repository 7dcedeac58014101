/*
 * Gathers diagnostics about each remote host that the CMake project's profiles use, and opens them
 * as an in-memory plain-text editor tab. When the action fires, a header with the IDE, OS and
 * registry options is built. A cancellable modal progress task then runs each distinct host's
 * environment through checkEnvironment, which chains the test probes and appends toolchain
 * details. Every step appends to one shared StringBuilder, and the result is shown only if the
 * progress task was not cancelled. The host of the profile active for the current file is marked
 * with a leading "* ".
 */
package com.jetbrains.cidr.cpp.actions

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.RSyncUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathMappingSettings
import com.intellij.util.io.delete
import com.intellij.util.io.readText
import com.intellij.util.io.write
import com.jetbrains.cidr.cpp.CPPBundle
import com.jetbrains.cidr.cpp.cmake.actions.CMakeProjectAction
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.MappedHost
import com.jetbrains.cidr.system.PathMapperWrapper
import com.jetbrains.cidr.system.RemoteDeploymentHelper
import com.jetbrains.cidr.system.RemoteHost
import com.jetbrains.cidr.system.RemoteUtil
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.jetbrains.annotations.NonNls
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files

class ShowRemoteHostsInfoAction : CMakeProjectAction(CPPBundle.messagePointer("remote.action.hosts.info")) {

  override fun update(e: AnActionEvent) {
    // The action is enabled and visible in every context; actionPerformed simply returns when no
    // project or CMake workspace is available.
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = AnAction.getEventProject(e) ?: return
    val workspace = getCMakeActionWorkspace(e) ?: return

    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    // The active profile is resolved from the file in the event context; activeRemoteHost stays
    // null when no profile matches or its environment has no host.
    val activeProfile = OCInclusionContextUtil.getActiveConfiguration(file, project)
    val activeProfileInfo = workspace.getCMakeConfigurationFor(activeProfile)?.let { workspace.getProfileInfoFor(it) }
    val activeRemoteHost = activeProfileInfo?.environment?.hostMachine?.hostId

    val log = StringBuilder()
    log.append("IDE: ").append(ApplicationNamesInfo.getInstance().fullProductName).append(" (build #").append(ApplicationInfoImpl.getInstance().build.asString()).append(")\n")
    log.append("OS: ").append(SystemInfo.OS_NAME).append(" (").append(SystemInfo.OS_VERSION).append(", ").append(SystemInfo.OS_ARCH).append(")\n")
    processDevOptions(log)
    log.append("\n\n")

    // Holds host IDs already checked, so a host shared by several profiles is probed and reported
    // only once.
    val usedHostIDs = HashSet<String>(workspace.profileInfos.size)

    // Runs on the progress thread; the log is appended here and only read afterwards on the UI
    // thread inside invokeLater.
    val thread = Runnable {
      for (env in getRemoteEnvironments(workspace, project)) {
        val hostId = env.hostMachine.hostId
        // add returns false for a host ID already seen, which skips the duplicate without any
        // output.
        if (usedHostIDs.add(hostId)) {
          try {
            val result = checkEnvironment(env)
            // An empty result means the environment was not remote, so nothing is written for it.
            if (result.isNotEmpty()) {
              if (hostId == activeRemoteHost) {
                log.append("* ")
              }
              log.append(result).append("\n\n")
            }
          }
          catch (t: Throwable) {
            if (hostId == activeRemoteHost) {
              log.append("* ")
            }
            log.append(hostId).append("  ==>  ").append(stackTraceToString(t)).append("\n\n")
          }
        }
      }

      val progress = ProgressManager.getInstance().progressIndicator
      if (!progress.isCanceled) {
        // Opening an editor must happen on the UI thread, so it is posted there once the
        // background work has finished.
        ApplicationManager.getApplication().invokeLater {
          val logVFile = LightVirtualFile("Remote Hosts Info", PlainTextFileType.INSTANCE, log)
          FileEditorManager.getInstance(project).openFile(logVFile, false)
        }
      }
    }
    // Blocks the caller behind a modal, cancellable progress dialog until the runnable returns.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(
      thread, CPPBundle.message("remote.action.hosts.info.task"), true, project)
  }

  /**
   * Environments already resolved in the workspace's profile infos come first, followed by fresh
   * environments built from each profile's toolchain name. Both lists keep only remote hosts, and
   * because the caller dedupes by host ID, a host present in both is checked through its resolved
   * environment. Problems reported while creating the environments are collected into a throwaway
   * EnvironmentProblems.
   */
  internal fun getRemoteEnvironments(workspace: CMakeWorkspace, project: Project): List<CPPEnvironment> {
    val profileSettings = workspace.settings.profiles
    val projectPath = workspace.projectPath.toFile()

    val allRemoteEnvironments = profileSettings.mapNotNull {
      CPPToolchains.createCPPEnvironment(project, projectPath, it.toolchainName, EnvironmentProblems(), false, null)
    }.filter { it.hostMachine.isRemote }

    val validRemoteEnvironments = workspace.profileInfos.mapNotNull { it.environment }.filter { it.hostMachine.isRemote }

    return validRemoteEnvironments + allRemoteEnvironments  // show valid environment first
  }

  private fun processDevOptions(log: StringBuilder) {
    // Local extensions append one indented line per option, e.g. "\n\tclion.remote.tar.timeout = "
    // followed by the registry's integer value.
    fun Boolean.logOption(option: String) = log.append("\n\t$option = $this")
    fun Int.logOption(option: String) = log.append("\n\t$option = $this")

    log.append("Options:")
    Registry.`is`("clion.remote.use.rsync").logOption("clion.remote.use.rsync")
    Registry.`is`("clion.remote.compress.tar").logOption("clion.remote.compress.tar")
    Registry.intValue("clion.remote.tar.timeout").logOption("clion.remote.tar.timeout")
    Registry.`is`("clion.remote.resync.system.cache").logOption("clion.remote.resync.system.cache")
    Registry.`is`("clion.remote.upload.external.changes").logOption("clion.remote.upload.external.changes")
  }

  /**
   * Returns "" for a null or local environment; otherwise returns a block headed "Remote Host:
   * name (id)" with one status line per probe and then the toolchain details.
   */
  internal fun checkEnvironment(environment: CPPEnvironment?): String {
    if (environment == null) return ""

    val remoteHost: HostMachine = environment.hostMachine
    if (!remoteHost.isRemote) return ""

    val log = StringBuilder()

    @Suppress("UnresolvedPluginConfigReference")
    log.append("Remote Host: ").append(remoteHost.name).append(" (").append(remoteHost.hostId).append(')')

    // Connection is probed first because every other probe needs a working session; when it fails,
    // only the toolchain details follow.
    val isConnected = test(log, remoteHost, "test connection", ::checkConnection)

    if (isConnected) {
      test(log, remoteHost, "run remote process", ::processCheck)
      test(log, remoteHost, "remote FS", ::checkRemoteFS)
      test(log, remoteHost, "tar", ::checkRemoteTar)
      // The rsync probes run only when the IDE itself runs on Unix.
      if (SystemInfo.isUnix) {
        // This probe ignores the host and checks only whether rsync is usable locally.
        test(log, remoteHost, "rsync local", { _ -> RSyncUtil.canUseRSync() })
        test(log, remoteHost, "rsync remote", ::checkRemoteRsync)
        test(log, remoteHost, "rsync download", ::checkRsyncDownload)
      }
    }

    // Toolchain details are appended whether or not the host is reachable.
    processDevEnvironment(log, environment, remoteHost)

    return log.toString()
  }

  private fun processDevEnvironment(log: StringBuilder, environment: CPPEnvironment, remoteHost: HostMachine) {
    ProgressManager.checkCanceled()

    val toolchain = environment.toolchain

    log.append("\n\tToolchain: ").append(toolchain.name)
    toolchain.customCCompilerPath?.let { log.append("\n\t\tc: ").append(it) }
    toolchain.customCXXCompilerPath?.let { log.append("\n\t\tcxx: ").append(it) }
    // readVersion is evaluated while the log is built, so each version lookup adds its own cost to
    // the report.
    environment.cMake?.let { log.append("\n\t\tcmake (").append(it.readVersion()).append("): ").append(it.executablePath) }
    environment.gdb?.let { log.append("\n\t\tgdb (").append(it.readVersion()).append("): ").append(it.executablePath) }

    if (remoteHost is MappedHost) {
      log.append("\n\t\tPath Mappings:")
      var pathMapper = remoteHost.pathMapper
      // A wrapper is unwrapped to reach the underlying mapper; only PathMappingSettings mappings
      // are listed, one "local -> remote" line each.
      if (pathMapper is PathMapperWrapper) {
        pathMapper = pathMapper.original
      }
      if (pathMapper is PathMappingSettings) {
        pathMapper.pathMappings.forEach { log.append("\n\t\t\t").append(it.localRoot).append(" -> ").append(it.remoteRoot) }
      }
    }

    // An empty root path is shown as "not specified".
    log.append("\n\t\tRoot Path: ").append(RemoteDeploymentHelper.getRootPath(remoteHost.hostId).ifEmpty { "not specified" })

    if (remoteHost is RemoteHost) {
      log.append("\n\t\tHeader-roots cache: ").append(remoteHost.cacheDirectory.absolutePath)
    }
  }

  private fun checkConnection(remoteHost: HostMachine): Boolean {
    return RemoteUtil.checkConnection(getCredentials(remoteHost))
  }

  private fun processCheck(remoteHost: HostMachine): Boolean {
    // Runs pwd with a 5000 ms timeout; the probe passes only with exit code 0 and non-empty
    // output.
    val output = remoteHost.runProcess(GeneralCommandLine("pwd"), ProgressManager.getInstance().progressIndicator, 5000)
    return output.exitCode == 0 && StringUtil.isNotEmpty(output.stdout)
  }

  /**
   * Round-trips a short string through the host's file system: written via the temp directory
   * path, then read back through a path obtained from the host by its absolute string. The finally
   * block removes the temp directory whether or not the read succeeds.
   */
  private fun checkRemoteFS(remoteHost: HostMachine): Boolean {
    val tmpDir = remoteHost.createTempDirectory("host_info", null)
    try {
      val tmpFile = Files.createFile(tmpDir.resolve("file.txt"))

      val testString = "Hello, CLion!"
      tmpFile.write(testString)

      val createdFile = remoteHost.getPath(tmpFile.toAbsolutePath().toString())

      return testString == createdFile.readText()
    } finally {
      tmpDir.delete()
    }
  }

  private fun checkRemoteTar(remoteHost: HostMachine): Boolean {
    // Adapts remote process execution to the runner interface, so the tar check runs its command
    // on the host with a 5-second timeout.
    return RemoteUtil.isTarInstalled(object : CidrToolsUtil.CommandRunner {
      override fun run(cmd: GeneralCommandLine): ProcessOutput {
        return remoteHost.runProcess(cmd, ProgressManager.getInstance().progressIndicator, 5000)
      }
    })
  }

  private fun checkRemoteRsync(remoteHost: HostMachine): Boolean {
    // Same adapter as the tar probe, used for the rsync check.
    return RemoteUtil.isRsyncInstalled(object : CidrToolsUtil.CommandRunner {
      override fun run(cmd: GeneralCommandLine): ProcessOutput {
        return remoteHost.runProcess(cmd, ProgressManager.getInstance().progressIndicator, 5000)
      }
    })
  }

  private fun checkRsyncDownload(remoteHost: HostMachine): Boolean {
    // A missing credential entry throws IllegalStateException, which test records as an [ERROR]
    // line.
    val credentials = RemoteDeploymentHelper.getRemoteHost(remoteHost.hostId) ?: error("Cannot find credentials by hostId")
    val remoteDir = remoteHost.createTempDirectory("remote", null)
    val localDir = FileUtil.createTempDirectory("local", null)
    val logFile = FileUtil.createTempFile("log", null)
    try {
      val tmpFile = Files.createFile(remoteDir.resolve("file.txt"))

      val testString = "Hello, CLion!"
      tmpFile.write(testString)

      // Downloads the remote temp directory into the local one, then compares the local copy of
      // file.txt with the written string.
      RSyncUtil.downloadWithRSync(localDir.path, remoteDir.toString(), credentials, ProgressManager.getInstance().progressIndicator, null, logFile.path)

      val resultString = FileUtil.loadFile(File(localDir, "file.txt"))
      return testString == resultString
    } finally {
      // The remote directory, local directory and log file are all removed even when the download
      // throws.
      remoteDir.delete()
      // the local directory holds the downloaded file, so it is removed recursively
      FileUtil.delete(localDir)
      logFile.delete()
    }
  }

  /**
   * Appends exactly one line per probe, e.g. "\n\t[OK] tar", "[FAILED]" for a false result, or
   * "[ERROR]" with a stack trace, and returns false in both of the latter cases. Cancellation is
   * checked before the probe runs.
   */
  fun test(log: StringBuilder, host: HostMachine, @NonNls testName: String, check: (HostMachine) -> Boolean): Boolean {
    ProgressManager.checkCanceled()

    var status = false
    try {
      status = check(host)

      val statusStr = if (status) "[OK]" else "[FAILED]"
      log.append("\n\t").append(statusStr).append(' ').append(testName)
    } catch (t: Throwable) {
      log.append("\n\t[ERROR] ").append(testName).append("  ==>  ").append(stackTraceToString(t))
    }

    return status
  }

  private fun getCredentials(remoteHost: HostMachine) : RemoteCredentials {
    return RemoteDeploymentHelper.getRemoteHost(remoteHost.hostId) ?: error("Cannot find credentials by hostId")
  }

  /**
   * Captures the complete printed trace, including causes, as text for the report.
   */
  internal fun stackTraceToString(t: Throwable): String {
    val stringWriter = StringWriter()
    t.printStackTrace(PrintWriter(stringWriter))
    return stringWriter.toString()
  }
}
