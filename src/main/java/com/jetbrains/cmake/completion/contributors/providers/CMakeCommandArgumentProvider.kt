/*
 * Offers keyword completions for an argument of a CMake command or function definition, using the
 * per-command keyword sets of the docs service. Quoted arguments are skipped. Otherwise the
 * nearest enclosing command or routine is found, its name is lowercased, and each known keyword
 * that starts with the text typed before the caret is added.
 */
package com.jetbrains.cmake.completion.contributors.providers

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.components.service
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.cmake.completion.CMakeCompletionUtils
import com.jetbrains.cmake.docsInfo.CMakeDocsInfoProvider
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.util.CMakeLiteralUtils
import com.jetbrains.cmake.psi.util.CMakePsiUtils

class CMakeCommandArgumentProvider : AbstractCMakeCompletionProvider() {
  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    val argument = PsiTreeUtil.getParentOfType(parameters.position, CMakeArgument::class.java)
    if (argument?.isQuotedArgument == true) {
      // keywords are not completed inside quoted arguments
      return
    }
    val cmdOrFuncDef: CMakeElement = CMakeCompletionUtils.getNearestParentOfType(
      parameters.position, listOf(CMakeCommand::class.java, CMakeRoutine::class.java)) as CMakeElement
    // The name is lowercased because the docs service keys its keyword map by lowercased command
    // names. If no name is found, nothing is offered.
    val cmdName = CMakePsiUtils.findCommandName(cmdOrFuncDef)?.let { StringUtil.toLowerCase(it) } ?: return

    val docsInfoProvider = service<CMakeDocsInfoProvider>()
    // Commands with no entry in the map give no completions. The prefix match ignores case, so
    // typing "tar" offers "TARGET".
    docsInfoProvider.keywordsForBuiltInCommands[cmdName]
      ?.filter { StringUtil.startsWithIgnoreCase(it, CMakeLiteralUtils.getTextWithoutCaret(parameters.position)) }
      ?.forEach { result.addElement(CMakeCompletionUtils.createArgumentItem(it)) }
  }
}
