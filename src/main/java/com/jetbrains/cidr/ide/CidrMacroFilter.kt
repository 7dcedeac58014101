/*
 * Hides a fixed set of IDE macros from macro lists and lets every other macro through. The hidden
 * ones are module, sourcepath, SDK-path and compiler-context macros.
 */
package com.jetbrains.cidr.ide

import com.intellij.ide.macro.AffectedModuleNamesMacro
import com.intellij.ide.macro.CompilerContextMakeMacro
import com.intellij.ide.macro.FileDirRelativeToSourcepathMacro
import com.intellij.ide.macro.FilePathRelativeToSourcepathMacro
import com.intellij.ide.macro.Macro
import com.intellij.ide.macro.MacroFilter
import com.intellij.ide.macro.ModuleSdkPathMacro
import com.intellij.ide.macro.SourcepathEntryMacro
import com.intellij.ide.macro.SourcepathMacro

class CidrMacroFilter : MacroFilter() {
  /**
   * False rejects a macro. The match is by type, so subclasses of the listed macros are rejected
   * too.
   */
  override fun accept(macro: Macro) = when (macro) {
    is AffectedModuleNamesMacro,
    is SourcepathMacro,
    is FileDirRelativeToSourcepathMacro,
    is FilePathRelativeToSourcepathMacro,
    is SourcepathEntryMacro,
    is ModuleSdkPathMacro,
    is CompilerContextMakeMacro,
      -> false
    else -> true
  }
}
