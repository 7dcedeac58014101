/*
 * Flags a command's argument list whose texts differ from the arguments this check expects, for
 * example an end command that does not repeat its opening command's argument. Each visited element
 * must be a CMakeCommandArguments without parse errors. Its argument texts are compared as a whole
 * list against expectedArguments, and the warning quotes the expected ones joined by spaces.
 */
package com.jetbrains.cmake.inspections

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cmake.CMakePsiBundle
import com.jetbrains.cmake.psi.CMakeCommandArguments

class CMakeMismatchedCommandArgumentsInspection : LocalInspectionTool(), DumbAware {
  override fun isEnabledByDefault() = true

  override fun getDefaultLevel() = HighlightDisplayLevel.WARNING

  override fun getGroupPath() = arrayOf(
    CMakePsiBundle.message("group.path.cmake"),
    groupDisplayName
  )

  override fun getGroupDisplayName() = CMakePsiBundle.message("cmake.inspection.group.name")

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        // Skipping subtrees with error elements avoids warnings on half-typed or broken argument
        // lists.
        if (element !is CMakeCommandArguments || element.hasErrors()) return
        val passedArguments = element.cMakeArgumentList.asStringArguments()
        // An empty list is always accepted, so endmacro() never warns.
        if (passedArguments.isEmpty()) return
        val expectedArguments = element.expectedArguments
        // The comparison is exact in order and text: with expected [foo] and passed [foo, bar],
        // the lists differ and the warning names "foo".
        if (expectedArguments.isNotEmpty() && passedArguments != expectedArguments) {
          holder.registerProblem(
            element,
            CMakePsiBundle.message("cmake.inspection.command.arguments.no.match.for.command", expectedArguments.joinToString(" "))
          )
        }
      }
    }
  }
}
