/*
 * Resolves a CMake command name at a call site to the function and macro declarations in the
 * project content. When no declaration matches by text, it falls back to a standard command
 * element from a provider. The reference covers the whole name text, and that text is what
 * resolution, completion and isReferenceTo compare against. Completion items are built from a
 * resolved declaration argument, with the other arguments of its declaring command as the
 * parameter list.
 */
package com.jetbrains.cmake.resolve.command

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.ResolveResult
import com.intellij.psi.search.ProjectScope
import com.jetbrains.cmake.CMakeLanguage
import com.jetbrains.cmake.completion.CMakeCompletionUtils
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommandNameMixin
import com.jetbrains.cmake.psi.util.CMakeFileLocationUtil
import com.jetbrains.cmake.psi.util.CMakePsiUtils
import com.jetbrains.cmake.resolve.CMakePsiReference
import com.jetbrains.cmake.resolve.searchCMakeFunctionAndMacroDeclarations

class CMakeCommandCallPsiReference(myElement: CMakeCommandNameMixin) : CMakePsiReference<CMakeCommandNameMixin>(myElement,
  TextRange(0, myElement.text.length)) {
  override fun getCompletionItem(resolvedItem: ResolveResult): LookupElement? {
    return getCompletionItemForCommandDefinitionName(resolvedItem, myElement, true)
  }

  override fun multiResolveWithoutCaching(matchText: Boolean): Array<ResolveResult> {
    // Without text matching, all function and macro declarations in the project content are collected
    val decls = searchCMakeFunctionAndMacroDeclarations(if (matchText) getResolveTextToFind() else null,
                                                        ProjectScope.getContentScope(element.project))
      .map { PsiElementResolveResult(it) }
    // The standard-command fallback runs only with text matching and only when no project
    // declaration matched, so a project function that shares a built-in command's name hides it.
    if (decls.isEmpty() && matchText) {
      val commandElement = CMakeStandardCommandElementProvider.instance.getCommandElement(getResolveTextToFind(), myElement.project)
      return if (commandElement == null) emptyArray()
      else arrayOf(PsiElementResolveResult(commandElement))
    }
    return decls.toTypedArray()
  }

  override fun getResolveTextToFind(): String = myElement.text

  /**
   * Both branches ignore case, so a call written MESSAGE refers to a standard command named
   * message. An argument counts only when it is the name position of a function or macro
   * definition.
   */
  override fun isReferenceTo(element: PsiElement): Boolean {
    return when (element) {
      is CMakeStandardCommandElement -> StringUtil.equalsIgnoreCase(element.commandName, getResolveTextToFind())
      is CMakeArgument -> element.isCommandDefinitionName && StringUtil.equalsIgnoreCase(CMakePsiUtils.getLiteralText(element), getResolveTextToFind())
      else -> false
    }
  }

  companion object {
    fun getCompletionItemForCommandDefinitionName(resolvedItem: ResolveResult,
                                                  referencingElement: PsiElement,
                                                  addParentheses: Boolean,
                                                  exactElementContent: Boolean = false): LookupElement? {
      // Results whose element is not a CMakeArgument yield no completion item.
      val functionOrMacroArgument = resolvedItem.element as? CMakeArgument ?: return null

      // With exactElementContent the element's raw text is kept; otherwise its literal text is
      // converted to the case the containing file calls for.
      val textToComplete = if (exactElementContent) functionOrMacroArgument.text else
        CMakeCompletionUtils.convertCommandToProperCase(functionOrMacroArgument.containingFile,
                                                        CMakePsiUtils.getLiteralText(functionOrMacroArgument))
      // drop(1) removes the declared name itself, so for function(foo a b) the item lists a and b.
      val argumentListInCompletion = functionOrMacroArgument.parentCommandArguments.cMakeArgumentList.drop(1)
      return CMakeCompletionUtils.createCommandItem(
        textToComplete,
        CMakeFileLocationUtil.getLocationInFile(functionOrMacroArgument, false),
        argumentListInCompletion,
        functionOrMacroArgument.isFunctionName,
        addParentheses,
        CodeStyle.getLanguageSettings(referencingElement.containingFile, CMakeLanguage.INSTANCE)
      )
    }
  }
}
