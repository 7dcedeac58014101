package com.jetbrains.cidr.cpp.cmake.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo

/**
 * The console that shows the output of CMake for one profile; console filters read the profile
 * from it (none for output not tied to a profile).
 */
class CMakeConsoleViewImpl(project: Project, val profileInfo: CMakeProfileInfo?) : ConsoleViewImpl(project, true)
