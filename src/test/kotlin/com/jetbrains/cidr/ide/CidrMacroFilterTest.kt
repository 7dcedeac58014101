/*
 * Checks that CidrMacroFilter rejects three platform macros (sourcepath, module SDK path and
 * compiler-context make) and accepts a macro outside that set.
 */
package com.jetbrains.cidr.ide

import com.intellij.ide.macro.CompilerContextMakeMacro
import com.intellij.ide.macro.Macro
import com.intellij.ide.macro.ModuleSdkPathMacro
import com.intellij.ide.macro.SourcepathMacro
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrMacroFilterTest {
  @Test
  fun `the Java module and sourcepath macros are hidden, the others offered`() {
    val filter = CidrMacroFilter()
    assertFalse(filter.accept(SourcepathMacro()))
    assertFalse(filter.accept(ModuleSdkPathMacro()))
    assertFalse(filter.accept(CompilerContextMakeMacro()))
    // An anonymous macro with only a name and an empty description passes, so the filter does not
    // reject every macro.
    assertTrue(filter.accept(object : Macro() {
      override fun getName() = "CMakeCurrentBuildDir"
      override fun getDescription() = ""
    }))
  }
}
