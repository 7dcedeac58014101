/*
 * Works out, on a background task, which CMake generator a profile would use by default, then sets
 * that name on the configurable on the event thread.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorParameters

import java.io.File

internal class UpdateDefaultGeneratorTask(
  private val configurable: CMakeProfileConfigurable,
  private val profile: CMakeSettings.Profile,
  project: Project,
  title: String,
  canBeCancelled: Boolean
) :
  Task.Backgroundable(project, title, canBeCancelled) {

  override fun run(indicator: ProgressIndicator) {
    val project = getProject()
    // The default project has nothing to calculate generator parameters from, so no name is set
    // for it.
    if (project.isDefault()) return
    // The index and the effective directory come from the parent, so they follow whatever that
    // parent holds when the task runs.
    val profileIndex = configurable.parent.getProfileIndex(configurable)
    val generationDir: File = configurable.parent.getEffectiveGenerationDir(configurable)
    val generatorParameters =
      CMakeGeneratorParameters.calculateFromProfile(project, profile, profileIndex, generationDir)
    if (generatorParameters == null) {
      // Parameters can't be calculated, so the default generator is reported as unknown
      ApplicationManager.getApplication().invokeLater({
                                                        // A fixed marker name is set so the configurable
                                                        // still gets a value when no generator can be found.
                                                        configurable.setDefaultGeneratorName("__CIDR_UNKNOWN_GENERATOR__")
                                                      })
      return
    }
    val generatorFromParameters: String = generatorParameters.generatorSpec.generator.name
    // Both calls to setDefaultGeneratorName go through invokeLater, so the UI is only touched on
    // the event thread. A blank generator name is skipped, and the name shown before stays in
    // place.
    ApplicationManager.getApplication().invokeLater({
                                                      if (!generatorFromParameters.isBlank()) {
                                                        configurable.setDefaultGeneratorName(generatorFromParameters)
                                                      }
                                                    })
  }
}
