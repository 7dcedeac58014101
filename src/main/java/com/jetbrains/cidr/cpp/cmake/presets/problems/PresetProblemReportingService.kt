package com.jetbrains.cidr.cpp.cmake.presets.problems

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Keeps the problems found by the last presets load of a project. */
@Service(Service.Level.PROJECT)
class PresetProblemReportingService(private val project: Project) {
  @Volatile
  var problems: List<PresetProblem> = emptyList()
}
