/*
 * Reads the project's CMake preset schema on a background task that cannot be cancelled, then
 * copies one configure preset's binary directory, toolchain name and build type into the
 * configurable on the UI thread through invokeLater. Failures while loading are logged as
 * warnings, not rethrown.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.presets.CMakePresetLoader
import java.io.File

class UpdatePresetDependenciesTask(
        private val presetName: String,
        private val configurable: CMakeProfileConfigurable,
        project: Project,
        title: String
) : Task.Backgroundable(project, title, false) {
  override fun run(indicator: ProgressIndicator) {
    try {
      val cmakePresetLoader = project.service<CMakePresetLoader>()
      val loadProjectSchema = cmakePresetLoader.loadProjectSchema()
      // An unknown preset name gives null, and the task then changes nothing.
      val preset = loadProjectSchema.configurePresetsMap[presetName]
      if (preset != null) {
        // saving this values as we are going to change threads in the next step
        val generationDir = preset.binaryDir
        val toolchain = preset.toolchainName
        val buildType = preset.buildType
        ApplicationManager.getApplication().invokeLater {
          // The flag is true only while the three fields are written, and finally resets it even
          // if a setter throws; a null binary dir clears the generation directory and a null build
          // type becomes "Default".
          configurable.dontUpdateName = true
          try {
            configurable.generationDir = if (generationDir != null) File(generationDir) else null
            configurable.toolchainName = toolchain
            configurable.buildType = buildType ?: "Default"
          }
          finally {
            configurable.dontUpdateName = false
          }
        }
      }
    }
    catch (e: Exception) {
      // Errors inside the posted block happen later on the UI thread and never reach this handler.
      CMakeProfileConfigurable.LOG.warn("Can't update fields with preset information", e)
    }
  }
}
