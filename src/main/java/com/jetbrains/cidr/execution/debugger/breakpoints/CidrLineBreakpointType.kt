/*
 * Defines the line breakpoint type for sources of the OC file type: it allows a breakpoint on any
 * non-negative line of such a file, gives each new breakpoint default properties, and supplies a
 * panel to edit them. The properties persist a single flag, relaxed matching, through getState and
 * loadState.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.lang.OCFileType

/**
 * Line breakpoints in C, C++ and Objective-C sources.
 */
class CidrLineBreakpointType : XLineBreakpointType<CidrLineBreakpointType.Properties>(ID, CidrDebuggerBundle.message("debug.breakpoint.line.title")) {

  /**
   * The settings of one line breakpoint.
   */
  class Properties : XBreakpointProperties<Properties>() {
    /** Whether the breakpoint's file is matched by name only, not by its whole path. */
    @get:Attribute("relaxed-match")
    var isRelaxedMatch: Boolean = false

    /**
     * The properties object serves as its own state, so the stored state is this live instance.
     */
    override fun getState(): Properties = this

    override fun loadState(state: Properties) {
      // Copies only the relaxed-match flag, since it is the single field these properties keep.
      isRelaxedMatch = state.isRelaxedMatch
    }
  }

  /**
   * Accepts a line only when its index is not negative and the file's type is the OC file type.
   */
  override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean =
    line >= 0 && FileTypeManager.getInstance().getFileTypeByFile(file) == OCFileType.INSTANCE

  /**
   * Every new breakpoint starts with relaxed matching off, whatever its file or line.
   */
  override fun createBreakpointProperties(file: VirtualFile, line: Int): Properties = Properties()

  override fun createCustomPropertiesPanel(project: Project): XBreakpointCustomPropertiesPanel<XLineBreakpoint<Properties>> =
    CidrLineBreakpointPropertiesPanel()

  companion object {
    // The id the type passes to its base constructor.
    const val ID: String = "com.jetbrains.cidr.execution.debugger.OCBreakpointType"
  }
}
