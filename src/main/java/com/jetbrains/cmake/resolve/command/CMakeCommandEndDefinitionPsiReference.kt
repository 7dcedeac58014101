/*
 * Resolves the argument of an end command to the first argument of the function or macro block
 * that encloses it, comparing names without regard to case. The reference range covers the whole
 * argument text. At most one result is produced, and completion shows it with the routine's icon.
 */
package com.jetbrains.cmake.resolve.command

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.ResolveResult
import com.jetbrains.cmake.completion.CMakeCompletionUtils
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.util.CMakePsiUtils
import com.jetbrains.cmake.resolve.CMakePsiReference

/**
 * The name argument of endfunction(<name>) or endmacro(<name>): resolves to the name argument of
 * the function() or macro() it closes when the names match (ignoring case, as CMake does).
 */
class CMakeCommandEndDefinitionPsiReference(element: CMakeArgument) :
  CMakePsiReference<CMakeArgument>(element, TextRange(0, element.textLength)) {
  override fun getCompletionItem(resolvedItem: ResolveResult): LookupElement? {
    // Yields no item when the result is not an argument or has no literal text.
    val definition = resolvedItem.element as? CMakeArgument ?: return null
    val name = CMakePsiUtils.getLiteralText(definition) ?: return null
    return LookupElementBuilder.create(name).withIcon(CMakeCompletionUtils.getRoutineIcon(definition.isFunctionName))
  }

  override fun multiResolveWithoutCaching(matchText: Boolean): Array<ResolveResult> {
    // In the tree CMakeParser builds, the parent of the arguments node is the end command node,
    // and that node's parent is the block. So two steps up reach the routine; anywhere else the
    // cast fails and nothing resolves.
    val routine = element.parentCommandArguments.parent?.parent as? CMakeRoutine ?: return emptyArray()
    val definitionName = routine.firstArgument ?: return emptyArray()
    // With matchText false, the routine's name is returned whatever the argument says. With true,
    // endfunction(FOO) still matches function(foo).
    if (matchText && !StringUtil.equalsIgnoreCase(CMakePsiUtils.getLiteralText(definitionName), getResolveTextToFind())) {
      return emptyArray()
    }
    return arrayOf(PsiElementResolveResult(definitionName))
  }

  /**
   * Falls back to the raw element text when there is no literal text.
   */
  override fun getResolveTextToFind(): String = CMakePsiUtils.getLiteralText(element) ?: element.text
}
