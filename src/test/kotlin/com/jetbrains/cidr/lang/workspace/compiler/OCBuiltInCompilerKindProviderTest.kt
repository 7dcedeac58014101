/*
 * Checks that compilerByExecutable maps clang-cl.exe to ClangClCompilerKind, although its name
 * ends in cl.exe, and plain cl.exe to MSVCCompilerKind.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class OCBuiltInCompilerKindProviderTest {
  @Test
  fun theClangClDriverIsNotTakenForCl() {
    val provider = OCBuiltInCompilerKindProvider()
    assertSame(ClangClCompilerKind, provider.compilerByExecutable("C:/LLVM/bin/clang-cl.exe"))
    assertSame(MSVCCompilerKind, provider.compilerByExecutable("C:/VC/bin/cl.exe"))
  }
}
