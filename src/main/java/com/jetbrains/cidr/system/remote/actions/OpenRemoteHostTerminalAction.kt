/*
 * Opens an SSH terminal tab on the remote host of the project's toolchain environment, starting in
 * the remote copy of the project directory. Both update and actionPerformed resolve the same
 * chain: the project base path, the first workspace that carries an environment, the first remote
 * host in it, and a remote path for the project. Any missing link hides the action or makes it
 * return without doing anything. The SSH connection is made in a cancellable background task. The
 * terminal tab or an error dialog is then posted back to the UI thread.
 */
package com.jetbrains.cidr.system.remote.actions

import com.intellij.CommonBundle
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
import com.jetbrains.cidr.system.MappedHost
import com.jetbrains.cidr.system.RemoteDeploymentHelper
import com.jetbrains.plugins.remotesdk.console.SshConsoleOptionsProvider
import com.jetbrains.plugins.remotesdk.console.SshTerminalCachingRunner
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalView

class OpenRemoteHostTerminalAction : CidrProjectAction(CPPBundle.message("action.open.remote.host.terminal.text")) {

    override fun actionPerformed(e: AnActionEvent) {
        val project = getEventProject(e) ?: return
        val projectPath = project.basePath ?: return
        val env = getRemoteEnvironment(e) ?: return
        val remoteProjectDir = getRemoteProjectDir(env, projectPath) ?: return
        runSshConsole(project, env.hostMachine.hostId, remoteProjectDir)
    }

    override fun update(e: AnActionEvent) {
        val visibleAndEnable = getEventProject(e)?.basePath
            ?.let { projectPath -> getRemoteEnvironment(e)?.let { getRemoteProjectDir(it, projectPath) } } != null

        e.presentation.isEnabledAndVisible = visibleAndEnable
    }

    /**
     * Only the first workspace with an environment is searched, so a remote host in a later
     * workspace is never found.
     */
    private fun getRemoteEnvironment(e: AnActionEvent) = getActionWorkspaces(e)
        .firstOrNull { it is WorkspaceWithEnvironment }
        ?.let { it as WorkspaceWithEnvironment }
        ?.environment
        ?.find { it.hostMachine.isRemote }

    private fun getRemoteProjectDir(env: CidrToolEnvironment, projectPath: String): String? {
        // Yields null when the host is not a MappedHost, and update hides the action for any null
        // here.
        return ((env.hostMachine as? MappedHost)?.pathMapper)?.convertToRemote(projectPath)
    }

    private fun runSshConsole(project: Project, hostId: String, dir: String) {
        val optionsProvider = SshConsoleOptionsProvider.getInstance(project)
        // If no remote host is registered for the id, the action stops silently without opening a
        // terminal or showing an error.
        val credentials = RemoteDeploymentHelper.getRemoteHost(hostId) ?: return
        val runner = SshTerminalCachingRunner(project, credentials, optionsProvider.getCharset())
        // The third constructor argument makes the task cancellable, and the blocking connect runs
        // off the UI thread.
        ProgressManager.getInstance().run(
            object : Task.Backgroundable(
                project,
                CPPBundle.message("progress.title.connecting.to.remote.host"),
                true
            ) {
                override fun run(indicator: ProgressIndicator) {
                    createTerminalSession(indicator, runner, project, dir)
                }
            }
        )
    }

    private fun createTerminalSession(
        indicator: ProgressIndicator,
        runner: SshTerminalCachingRunner,
        project: Project, dir: String
    ) {
        try {
            // If connect throws RemoteSdkException, no tab is created.
            runner.connect()
            // The tab is created on the UI thread, and it is skipped if the project was closed
            // during the connection.
            AppUIUtil.invokeLaterIfProjectAlive(project) {
                // Open a terminal tab for the connected runner, starting in the remote project directory
                val tabState = TerminalTabState()
                tabState.myWorkingDirectory = dir
                TerminalView.getInstance(project).createNewSession(runner, tabState)
            }
        } catch (e: RemoteSdkException) {
            // A failure after the user cancelled the progress is not reported.
            if (!indicator.isCanceled) {
                AppUIUtil.invokeLaterIfProjectAlive(project) {
                    Messages.showErrorDialog(project, e.message, CommonBundle.getErrorTitle())
                }
            }
        }
    }

}
