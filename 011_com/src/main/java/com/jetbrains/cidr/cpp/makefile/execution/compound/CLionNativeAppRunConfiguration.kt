package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration

/**
 * A run configuration of a native application in a Makefile project: it builds one of the project's make
 * targets and runs the application.
 */
class CLionNativeAppRunConfiguration(project: Project, val type: CLionNativeAppRunConfigurationType, name: String) :
  CidrCompoundRunConfiguration(project, name)
