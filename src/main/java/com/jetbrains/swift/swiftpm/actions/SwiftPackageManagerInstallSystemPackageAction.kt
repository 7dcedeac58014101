/*
 * Offers to install system packages that Swift package resolution reports as missing, using the
 * package manager the resolver detects. A notification from createNotification carries an instance
 * of the action, and actionPerformed passes its package list to invoke, which works in a
 * cancellable background task. For APT the install command is only copied to the clipboard and
 * announced in a notification. For Homebrew a one-off run profile runs brew install in a run
 * console. A successful exit restarts code analysis and marks external projects dirty so the
 * packages get picked up.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.icons.AllIcons
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle.message
import com.jetbrains.swift.swiftpm.codeinsight.resolve.system.SwiftPackageManagerSystemModuleResolver
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import java.awt.datatransfer.StringSelection

/**
 * The action text is built when the action is created, from the "system.package.install" message
 * and the current provider name; packageNames is kept for actionPerformed.
 */
class SwiftPackageManagerInstallSystemPackageAction(val packageNames: List<String>) :
    SwiftPackageManagerAction(
        SwiftPackageManagerBundle.messagePointer(
            "system.package.install",
            systemProviderName
        )
    ) {

    override fun actionPerformed(project: Project, e: AnActionEvent) = invoke(project, packageNames)

    companion object {
        // Maps the resolver's detected package kind to the command name shown to the user; the
        // when is used as a value, so it must cover every kind.
        @get:NlsSafe
        val systemProviderName: String
            get() = SwiftPackageManagerSystemModuleResolver.systemPackageKind.let {
                when (it) {
                    SwiftPackageManifest.SystemPackageKind.BREW -> "brew"
                    SwiftPackageManifest.SystemPackageKind.APT -> "apt-get"
                }
            }

        // The trailing space lets package names be appended directly, e.g. ["libssl-dev",
        // "zlib1g-dev"] becomes "sudo apt-get install libssl-dev zlib1g-dev".
        @NlsSafe
        val SUDO_APT_GET_INSTALL = "sudo apt-get install "

        // Builds a WARNING notification listing the names joined with ", " and attaches an action
        // that installs exactly that list; the caller still has to post it.
        fun createNotification(packageNames: List<String>) =
            SwiftPackageManagerInstallSystemPackageAction(packageNames).let { action ->
                Notification(
                    NotificationGroup.createIdWithTitle("Swift Package Manager", message("swift.package.manager")),
                    message("system.package.missing.multiple"), packageNames.joinToString(), NotificationType.WARNING
                )
                    .addAction(action)
            }

        // Runs as a cancellable background task titled with the starting message; the indicator is
        // not checked, so cancelling has no effect on the work done here.
        fun invoke(project: Project, packageNames: List<String>) {
            ProgressManager.getInstance().run(object :
                Task.Backgroundable(project, message("system.package.install.starting"), true) {
                override fun run(indicator: ProgressIndicator) {
                    // With apt the install command is copied to the clipboard instead of being run
                    if (SwiftPackageManagerSystemModuleResolver.systemPackageKind == SwiftPackageManifest.SystemPackageKind.APT) {
                        // Names are joined with single spaces after the prefix, so the user can
                        // paste the command straight into a terminal.
                        val command = "$SUDO_APT_GET_INSTALL${packageNames.joinToString(" ")}"
                        CopyPasteManager.getInstance().setContents(StringSelection(command))
                        Notifications.Bus.notify(
                            Notification(
                                NotificationGroup.createIdWithTitle("Swift Package Manager", message("swift.package.manager")),
                                message("system.package.install.command.copied"), command, NotificationType.INFORMATION
                            )
                        )
                    } else {
                        // Every kind other than APT takes the Homebrew path: an execution
                        // environment for the default Run executor with an ad hoc profile whose
                        // state is BrewRunProfileState.
                        val executor = DefaultRunExecutor.getRunExecutorInstance()
                        val environmentBuilder = ExecutionEnvironmentBuilder(project, executor)
                            .runProfile(object : RunProfile {
                                override fun getName() = message("system.package.install.brew.title")

                                override fun getState(
                                    executor: Executor,
                                    environment: ExecutionEnvironment
                                ) = BrewRunProfileState(project, packageNames)

                                override fun getIcon() = AllIcons.Actions.Install
                            })

                        // Starting through ExecutionManager puts the brew output into a run
                        // console tab instead of running it silently inside the background task.
                        ExecutionManager.getInstance(project).restartRunProfile(environmentBuilder.build())
                    }
                }
            })
        }

        @Suppress("UnstableApiUsage")
        private class BrewRunProfileState(val project: Project, val packageNames: List<String>) :
            RunProfileState {
            /**
             * Creates a console for the run, starts brew install with the package names as
             * separate arguments, and returns the console together with the process handler so the
             * platform can show and control the run.
             */
            override fun execute(executor: Executor?, runner: ProgramRunner<*>): ExecutionResult? {
                val consoleView = ConsoleViewImpl(
                    project, GlobalSearchScope.allScope(project), false,
                    true
                )

                // brew is looked up through the PATH; e.g. ["openssl"] runs "brew install
                // openssl".
                val commandLine = GeneralCommandLine("brew", "install").withParameters(packageNames)

                val processHandler = KillableColoredProcessHandler(commandLine)
                consoleView.attachToProcess(processHandler)

                // Prints the process exit code to the console when the process terminates.
                ProcessTerminatedListener.attach(processHandler)

                processHandler.addProcessListener(object : ProcessAdapter() {
                    override fun processTerminated(event: ProcessEvent) {
                        // Only a zero exit code counts as success. Then highlighting is restarted
                        // and every external project is marked dirty, so imports of the installed
                        // system modules are resolved again.
                        if (event.exitCode == 0) {
                            DaemonCodeAnalyzer.getInstance(project).restart()
                            ExternalProjectsManager.getInstance(project).externalProjectsWatcher
                                .markDirtyAllExternalProjects()
                        }
                    }
                })

                return DefaultExecutionResult(consoleView, processHandler)
            }
        }
    }
}
