/*
 * Opens a modal IDE-level dialog that hosts the named debug target configurable for one project.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.options.ex.SingleConfigurableEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper

class DebugTargetsEditor(project: Project) : SingleConfigurableEditor(project, NamedDebugTargetConfigurable(project), DialogWrapper.IdeModalityType.IDE)
