/*
 * Checks GdbServerLauncher for a remote GDB server run configuration. That covers the gdbserver
 * command line, the parameters gdb uses to connect, and the checks made before uploading the
 * program. launcherOf builds each fixture from a fresh project: a configuration with a connection
 * string and default server arguments, then its command line state for the debug executor, and
 * from that the launcher. The upload tests fill in the download type, host and upload path one at
 * a time, so each run trips the next check in line.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver

import com.intellij.execution.ExecutionException
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.gdbserver.remote.RemoteGdbServerRunConfiguration
import com.jetbrains.cidr.execution.CidrCommandLineState
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class RemoteGdbServerLauncherTest {
  private fun launcherOf(dir: Path): Pair<RemoteGdbServerRunConfiguration, GdbServerLauncher> {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // as the remote panel stores a target: the connection string and, for a blank arguments field, its placeholder
    val configuration = RemoteGdbServerRunConfiguration(project, null, "board").apply {
      gdbRemoteString = "board.local:2345"
      // defaultGdbServerArgs is used while programParameters is not set, as the first assertion of
      // the next test shows.
      defaultGdbServerArgs = ":2345 /tmp/CLion/debug/app"
    }
    val executor = DefaultDebugExecutor()
    // The state is built for the debug executor, and its launcher is expected to be a
    // GdbServerLauncher, which the cast enforces.
    val state = configuration.getState(executor, ExecutionEnvironment(project, executor, configuration)) as CidrCommandLineState
    return configuration to state.launcher as GdbServerLauncher
  }

  @Test
  fun gdbserverGetsTheStoredArgumentsAndGdbConnectsWithTheLocalSymbols(@TempDir dir: Path) {
    val (configuration, launcher) = launcherOf(dir)
    // With programParameters unset, the default arguments are split on whitespace into ":2345" and
    // the program path.
    assertEquals(listOf(":2345", "/tmp/CLion/debug/app"), launcher.createGdbServerCommandLine(configuration).parametersList.list)
    configuration.programParameters = "--once :3000 \"/opt/my app\""
    // Once programParameters is set, it replaces the defaults. The quoted "/opt/my app" stays one
    // argument with its quotes removed.
    assertEquals(listOf("--once", ":3000", "/opt/my app"), launcher.createGdbServerCommandLine(configuration).parametersList.list)

    val symbols = File(dir.toFile(), "app")
    val parameters = launcher.createRemoteDebugParameters(symbols, configuration)
    // gdb connects with the configuration's remote string, "board.local:2345", and loads symbols
    // from the local file given by its absolute path.
    assertEquals(listOf("board.local:2345", symbols.absolutePath), listOf(parameters.remoteCommand, parameters.symbolFile))
  }

  @Test
  fun anUploadNeedsAHostAFolderAndAConnection(@TempDir dir: Path) {
    val (configuration, launcher) = launcherOf(dir)
    // The program file is created empty so that it exists before the upload checks run.
    val program = File(dir.toFile(), "app").apply { writeText("") }.path
    fun problem() = assertThrows(ExecutionException::class.java) { launcher.prepareSymbolFile(program, configuration) }.message

    configuration.downloadType = DownloadType.NONE
    // With downloading off, none of the host or path checks apply.
    assertDoesNotThrow { launcher.prepareSymbolFile(program, configuration) }
    configuration.downloadType = DownloadType.ALWAYS
    // The first check to fail is the host, because hostId has not been set yet.
    assertEquals("The remote host's credentials are not valid", problem())
    configuration.hostId = "board"
    // "app" is a bare file name with no folder, and it is rejected with the same message as a
    // missing path.
    configuration.uploadFile = "app"
    assertEquals("The upload path is empty", problem())
    configuration.uploadFile = "/tmp/CLion/debug/app"
    // With a full path, the remaining check is the connection to host "board", which fails here.
    assertEquals("Cannot connect to the remote host", problem())
  }

  @Test
  fun anUploadWithNoUploadPathIsRefused(@TempDir dir: Path) {
    val (configuration, launcher) = launcherOf(dir)
    val program = File(dir.toFile(), "app").apply { writeText("") }.path
    configuration.downloadType = DownloadType.ALWAYS
    configuration.hostId = "board"
    // A null upload path gives the same message as a path with no folder.
    configuration.uploadFile = null
    assertEquals("The upload path is empty",
                 assertThrows(ExecutionException::class.java) { launcher.prepareSymbolFile(program, configuration) }.message)
  }
}
