/*
 * Describes a build of a single C++ file for the IDE's build progress view, giving it a changeable
 * title and a build descriptor. At construction it captures the current thread's global progress
 * indicator. The descriptor's stop action cancels that indicator and is enabled only while it
 * runs. Console output is passed through a path filter built from the project, the tool
 * environment and the guessed project directory.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEventsNls
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

internal class CppFileBuildProgressDescriptor(
  private val id: Any,
  private val name: String,
  private val cwd: File?,
  private val startTime: Long,
  @BuildEventsNls.Title
  var buildTitle: String,
  val project: Project,
  val env: CidrToolEnvironment?,
) : BuildProgressDescriptor {
  private val indicator: ProgressIndicator

  init {
    // The indicator is taken from the constructing thread, so the descriptor must be created
    // inside the running build task for the stop action to cancel that build.
    indicator = ProgressManager.getGlobalProgressIndicator()
  }

  override fun getTitle(): String {
    return buildTitle
  }

  override fun getBuildDescriptor(): BuildDescriptor {
    // Each call builds a new descriptor whose description is formatted from the bundle with the
    // build name.
    return object : DefaultBuildDescriptor(id, CLionRunFileBundle.message("building.project.description", name), cwd.toString(), startTime) {
      init {
        withExecutionFilter(
          CidrPathConsoleFilter(
            project, env,
            project.guessProjectDir()?.toNioPath()
          )
        )
        // The restart slot carries a stop action, which cancels the captured indicator rather than
        // starting anything again.
        withRestartAction(object : DumbAwareAction(
          IdeBundle.messagePointer("action.stop"),
          AllIcons.Actions.Suspend
        ) {
          override fun actionPerformed(e: AnActionEvent) {
            indicator.cancel()
          }

          // Reading isRunning needs no UI access, which is why the update runs on the background
          // thread below.
          override fun update(event: AnActionEvent) {
            event.presentation.isEnabled = indicator.isRunning
          }

          override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.BGT
          }
        })
      }
    }
  }
}
