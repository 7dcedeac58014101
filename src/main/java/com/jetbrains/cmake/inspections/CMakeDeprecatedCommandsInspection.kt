/*
 * Warns on each command invocation whose descriptor name OldCMakeCommands.getVersion maps to a
 * non-null value, and puts that value into the warning text. The inspection is on by default at
 * warning level. Being DumbAware, it also runs while indexes are being built.
 */
package com.jetbrains.cmake.inspections

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cmake.CMakePsiBundle

class CMakeDeprecatedCommandsInspection : LocalInspectionTool(), DumbAware {
  override fun isEnabledByDefault() = true

  override fun getDefaultLevel() = HighlightDisplayLevel.WARNING

  /**
   * Places the inspection under the shared CMake group, then under its own group display name, in
   * the settings tree.
   */
  override fun getGroupPath() = arrayOf(
    CMakePsiBundle.message("group.path.cmake"),
    groupDisplayName
  )

  override fun getGroupDisplayName() = CMakePsiBundle.message("cmake.inspection.group.name")

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession): PsiElementVisitor {
    return object : CMakeVisitor() {
      override fun visitCommandInvocation(arg: CMakeCommandInvocation) {
        // A null result means the name is not listed, so nothing is reported.
        OldCMakeCommands.getVersion(arg.descriptor.name)?.let { id ->
          holder.registerProblem(arg.element, CMakePsiBundle.message("cmake.inspection.deprecated.command.message", id))
        }
      }
    }
  }
}
