package com.jetbrains.cidr.meson.ui.executable

import com.intellij.execution.ExecutionException
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.instance.MesonCommand
import com.jetbrains.cidr.meson.instance.MesonRunner
import com.jetbrains.cidr.meson.instance.runMesonAsync
import com.jetbrains.cidr.meson.settings.MesonSettingsUtil
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import java.nio.file.Path

/**
 * Checks the Meson executable of a profile page: while [serve] runs, each change of the toolchain
 * or of the executable runs `meson --version` in the toolchain's environment, and the comment under
 * the executable tells the version found or why none was.
 */
class MesonExternalToolConfigurable(
  private val project: Project,
  private val toolName: String,
  private val toolchainProperty: ObservableProperty<CPPToolchains.Toolchain?>,
  private val executableProperty: ObservableProperty<String>,
) {
  private val status = AtomicProperty("")

  /** What an empty executable field stands for. */
  fun getEmptyText(): String = MesonBundle.message("settings.profile.tab.meson.executable.empty", MesonSettingsUtil.DEFAULT_MESON_EXECUTABLE)

  /** Adds the row of the check's result to a panel. */
  fun commentCreator(): Panel.() -> Unit = {
    row {
      val comment = comment(status.get()).component
      status.afterChange { comment.text = it }
    }
  }

  suspend fun serve() {
    val changes = Channel<Unit>(Channel.CONFLATED)
    toolchainProperty.afterChange { changes.trySend(Unit) }
    executableProperty.afterChange { changes.trySend(Unit) }
    changes.trySend(Unit)
    for (change in changes) status.set(check())
  }

  private suspend fun check(): String {
    val environment = try {
      MesonWorkspace.getInstance(project).createEnvironment(toolchainProperty.get()?.name)
    }
    catch (e: ExecutionException) {
      return e.message ?: MesonBundle.message("resolver.meson.not.found")
    }
    val version = StringBuilder()
    val parameters = MesonRunner.Parameters(project, environment, Path.of(project.basePath ?: "."), executableProperty.get(), MesonCommand.ShowVersion)
    val result = coroutineScope {
      val (result, output) = runMesonAsync(parameters)
      for (line in output) if (line is MesonRunner.ProcessResult.Stdout) version.append(line.text)
      result.await()
    }
    return if (result == MesonRunner.ProcessResult.Success) MesonBundle.message("settings.profile.tab.meson.executable.version", toolName, version.trim())
    else MesonBundle.message("resolver.meson.not.found")
  }
}
