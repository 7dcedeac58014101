package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.openapi.project.Project

/**
 * The wizard that sets up a custom GDB server run configuration: its steps work on [project] and
 * share the choices made so far in [state].
 */
class GdbServerWizard(val project: Project, val state: GdbWizardOptions)
