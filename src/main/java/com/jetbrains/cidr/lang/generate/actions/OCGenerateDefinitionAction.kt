package com.jetbrains.cidr.lang.generate.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.generate.OCCppDefinitionsUtil.InlinePolicy
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol

/**
 * Generate Definition: writes the definition of the C++ function declared at the caret from its declaration (again, where
 * it has one), qualified by its classes and namespaces and keeping its body. A definition that stands in a header is marked inline.
 */
class OCGenerateDefinitionAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.PSI_FILE) != null && functionAt(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
    val symbol = functionAt(e) ?: return
    val definitionFile = symbol.locateFunctionDefinition(project)?.containingFile ?: file
    val policy = if (OCFileTypeHelpers.isHeaderFile(definitionFile)) InlinePolicy.INLINE else InlinePolicy.NOT_INLINE
    // Invoked on purpose, so a function that has a definition already gets it written again.
    OCGenerateDefinitionActionHandler(project, file, symbol, policy, true)()
  }

  private fun functionAt(e: AnActionEvent): OCFunctionSymbol? =
    PsiTreeUtil.getParentOfType(e.getData(CommonDataKeys.PSI_ELEMENT), OCFunctionDeclaration::class.java, false)?.symbol
}
