/*
 * Opens an SSH terminal on a remote host used by the project's toolchain, starting in the remote
 * counterpart of the project's base directory. update and actionPerformed follow the same chain
 * (project base path, then remote environment, then mapped remote directory), so the action is
 * shown only when actionPerformed can go ahead. The SSH connection is made in a background task.
 * The terminal tab, or an error dialog, is then posted back to the UI thread only while the
 * project is still alive.
 */
package com.jetbrains.cidr.system.remote.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.remote.RemoteSdkException
import com.intellij.ui.AppUIUtil
import com.jetbrains.cidr.cpp.CPPBundle
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.project.CidrProjectAction
import com.jetbrains.cidr.project.workspace.WorkspaceWithEnvironment
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.MappedHost
import com.jetbrains.cidr.system.RemoteUtil
import com.jetbrains.plugins.remotesdk.console.SshConsoleOptionsProvider
import com.jetbrains.plugins.remotesdk.console.SshTerminalCachingRunner
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalView

class OpenRemoteHostTerminalAction : CidrProjectAction(CPPBundle.message("action.open.remote.host.terminal.text")) {

  override fun actionPerformed(e: AnActionEvent) {
    val project = getEventProject(e)
    val projectPath = project?.basePath ?: return
    val remoteEnv = getRemoteEnvironment(e) ?: return
    val remoteProjectDir = getRemoteProjectDir(remoteEnv, projectPath) ?: return
    runSshConsole(project, remoteEnv.hostMachine, remoteProjectDir)
  }

  /**
   * Any missing link in the chain leaves shouldBeEnabled false, which hides the action as well as
   * disabling it.
   */
  override fun update(e: AnActionEvent) {
    var shouldBeEnabled = false

    val project = getEventProject(e)
    val projectPath = project?.basePath
    if (projectPath != null) {
      val remoteEnv = getRemoteEnvironment(e)
      if (remoteEnv != null) {
        val remoteProjectDir = getRemoteProjectDir(remoteEnv, projectPath)
        shouldBeEnabled = remoteProjectDir != null
      }
    }
    e.presentation.setEnabledAndVisible(shouldBeEnabled)
  }

  /**
   * update runs off the UI thread because it walks workspaces and path mappings.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  private fun getRemoteEnvironment(event: AnActionEvent): CidrToolEnvironment? {
    // Only the first WorkspaceWithEnvironment is consulted. Within it, the first environment whose
    // host reports isRemote true is chosen, and a null hostMachine counts as not remote.
    return getActionWorkspaces(event).filterIsInstance<WorkspaceWithEnvironment>().firstOrNull()?.getEnvironment()?.find {
      it.hostMachine?.isRemote == true
    }
  }

  private fun getRemoteProjectDir(env: CidrToolEnvironment, projectPath: String): String? {
    // Gives null when the host is not a MappedHost, has no path mapper, or the mapper returns
    // null.
    return (env.hostMachine as? MappedHost)?.pathMapper?.convertToRemote(projectPath)
  }

  private fun runSshConsole(project: Project, host: HostMachine, dir: String) {
    val optionsProvider = SshConsoleOptionsProvider.getInstance(project)
    val credentials = RemoteUtil.getCredentials(host)
    // Without credentials for the host, the action silently does nothing.
    if (credentials != null) {
      val runner = SshTerminalCachingRunner(project, credentials, optionsProvider.charset)

      ProgressManager.getInstance().run(object : Task.Backgroundable(project,
                                                                     CPPBundle.message("progress.title.connecting.to.remote.host")) {
        override fun run(indicator: ProgressIndicator) {
          createTerminalSession(indicator, runner, project, dir)
        }
      })
    }
  }

  internal fun createTerminalSession(indicator: ProgressIndicator, runner: SshTerminalCachingRunner, project: Project, dir: String) {
    try {
      // Connects on the background thread so the UI thread is not held during the SSH setup.
      runner.connect()

      AppUIUtil.invokeLaterIfProjectAlive(project) {
        TerminalView.getInstance(project).createNewSession(runner, TerminalTabState().also { it.myWorkingDirectory = dir })
      }
    }
    catch (ex: RemoteSdkException) { // is thrown from runner.connect()
      // A failure after the user cancelled the progress is not reported.
      if (!indicator.isCanceled) {
        AppUIUtil.invokeLaterIfProjectAlive(project) {
          Messages.showErrorDialog(project, ex.message, CPPBundle.message("dialog.title.connection.failed"))
        }
      }
    }
  }
}
