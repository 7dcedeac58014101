/*
 * Lets the rename refactoring act on CMake target names and on function or macro definition names.
 * canProcessElement picks which arguments qualify. prepareRenaming then replaces the rename map
 * with every declaration of the same name that a modal, read-locked search finds in the scope.
 */
package com.jetbrains.cmake.refactoring

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.jetbrains.cmake.CMakePsiBundle
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.util.CMakePsiUtils
import com.jetbrains.cmake.psi.util.CMakeTargetUtils
import com.jetbrains.cmake.resolve.searchCMakeFunctionAndMacroDeclarations
import com.jetbrains.cmake.resolve.searchCMakeTargetDeclarations

class CMakeRenameElementProcessor : RenamePsiElementProcessor() {
  override fun canProcessElement(element: PsiElement): Boolean =
    element is CMakeArgument && (isTargetElement(element) || element.isCommandDefinitionName)

  override fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String?>, scope: SearchScope) {
    if (element is CMakeArgument) {
      if (isTargetElement(element)) {
        // When no target name can be derived, the method returns before clearing, so the map is
        // left as it was passed in.
        val targetName = CMakeTargetUtils.getCMakeTargetName(element) ?: return
        // Clearing drops any existing entries, so the renamed set is exactly the declarations
        // found below; an empty search leaves nothing to rename.
        allRenames.clear()
        val declarations = element.project.runInModal {
          searchCMakeTargetDeclarations(targetName, scope)
        }
        declarations.forEach { declaration ->
          allRenames[declaration] = newName
        }
      }
      else if (element.isCommandDefinitionName) {
        allRenames.clear()
        val declarations = element.project.runInModal {
          searchCMakeFunctionAndMacroDeclarations(CMakePsiUtils.getLiteralText(element), scope)
        }
        declarations.forEach { declaration ->
          allRenames[declaration] = newName
        }
      }
    }
  }

  /**
   * Runs the search under a blocking modal progress dialog and inside a read action, because PSI
   * and index reads need read access; the result of block is returned to the caller.
   */
  private fun <T> Project.runInModal(block: () -> T): T =
    runWithModalProgressBlocking(this, CMakePsiBundle.message("modal.progress.title.finding.declarations")) {
      readAction { block() }
    }

  private fun isTargetElement(element: PsiElement) =
    element is CMakeArgument && (element.isCMakeTargetDefinitionName || element.isCMakeTargetReferenceName)
}
