package com.jetbrains.cidr.execution

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition

/**
 * Finds the entry point (the `main` function) of a C/C++ file. A function definition of a built
 * C/C++ tree is asked for its name; without such a tree the file's text is scanned, with comments
 * and string and character literals blanked out.
 */
object OCTargetConfigurationHelper {
  private const val ENTRY_POINT = "main"

  /** Comments, then string and character literals (escapes included). */
  private val NOT_CODE = Regex("""//[^\n]*|/\*[\s\S]*?(\*/|$)|"(\\.|[^"\\\n])*"|'(\\.|[^'\\\n])*'""")

  /** `main` not qualified by a member access or scope, its parameter list (one level of nested parentheses), then a body. */
  private val DEFINITION = Regex("""(?<![\w.:>])$ENTRY_POINT\s*\(([^(){};]|\([^()]*\))*\)\s*\{""")

  @JvmStatic
  fun hasEntryPoint(file: PsiFile?): Boolean = file != null && findEntryPointOffset(file) != null

  /** Whether the element is the entry point: its definition, or the name of the definition in its file's text. */
  @JvmStatic
  fun isEntryPoint(element: PsiElement?): Boolean {
    if (element is OCFunctionDefinition) return element.name == ENTRY_POINT
    val file = element?.containingFile ?: return false
    return element !is PsiFile && findEntryPointOffset(file) == element.textOffset
  }

  /** The offset of the entry point's name in the file's text; null when the file defines none. */
  private fun findEntryPointOffset(file: PsiFile): Int? {
    val text = file.text ?: file.virtualFile?.let { VfsUtilCore.loadText(it) } ?: return null
    val code = NOT_CODE.replace(text) { " ".repeat(it.value.length) }
    return DEFINITION.find(code)?.range?.first
  }
}
