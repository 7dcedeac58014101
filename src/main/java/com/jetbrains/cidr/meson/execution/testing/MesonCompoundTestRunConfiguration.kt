package com.jetbrains.cidr.meson.execution.testing

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.compound.CidrCompoundRunConfiguration

/**
 * A compound run configuration of a Meson project that runs its tests.
 */
abstract class MesonCompoundTestRunConfiguration(project: Project, name: String) : CidrCompoundRunConfiguration(project, name)
