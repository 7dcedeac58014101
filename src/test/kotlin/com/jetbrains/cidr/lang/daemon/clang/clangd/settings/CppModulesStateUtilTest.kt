/*
 * Tests the C++20 module helpers. They build the module map text from known modules and tell
 * module files apart by file extension. The module state indexes modules by path and finds or
 * removes them by directory.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CppModulesStateUtilTest {
  /**
   * Builds a module with the given name, path and implementation flag; the two middle arguments
   * stay null.
   */
  private fun module(name: String, path: String, impl: Boolean = false) = Cpp20Module(name, null, null, path, impl)

  @Test
  fun `module map lists each name once, sorted, with the interface unit as header`() {
    // The input is unsorted, and a's implementation unit comes before its interface unit, so the
    // map has to sort the names and skip the implementation unit.
    val modules = mutableListOf(module("b.util", "/src/b.cppm"), module("a", "/src/a_impl.cpp", impl = true), module("a", "/src/a.ixx"))
    assertEquals("module a {\n  header \"/src/a.ixx\"\n}\nmodule b.util {\n  header \"/src/b.cppm\"\n}\n",
                 CppModulesStateUtil.getAsCpp20ModuleMapImpl(ClangUrlConverter(), modules))
  }

  @Test
  fun `module files are told by extension, possible ones also by source extensions`() {
    assertTrue(CppModulesStateUtil.isCpp20ModuleFile("m.ixx") && CppModulesStateUtil.isCpp20ModuleFile("m.cppm"))
    // The extension check is case sensitive, so m.IXX does not count as a module file.
    assertFalse(CppModulesStateUtil.isCpp20ModuleFile("m.cpp") || CppModulesStateUtil.isCpp20ModuleFile("m.IXX"))
    // Possible module files include ordinary sources such as .cpp, but not headers.
    assertTrue(CppModulesStateUtil.maybeCpp20ModuleFile("m.cpp") && CppModulesStateUtil.maybeCpp20ModuleFile("m.mxx"))
    assertFalse(CppModulesStateUtil.maybeCpp20ModuleFile("m.h"))
  }

  @Test
  fun `state keeps one module per path and drops a directory by path prefix`() {
    // The state only keeps the project; these calls never use it.
    val project = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(com.intellij.openapi.project.Project::class.java)) { _, _, _ -> null }
    val state = CppModulesStateImpl(project as com.intellij.openapi.project.Project)
    state.addCppModule(module("a", "/src/a.ixx"))
    // a2 has the same path as a, so it replaces a, and with c the size stays two.
    state.addCppModule(module("a2", "/src/a.ixx"))
    state.addCppModule(module("c", "/src/sub/c.ixx"))
    assertEquals(2, state.size())
    assertEquals("a2", state.byPath { it["/src/a.ixx"]?.name })
    assertTrue(state.dirContainsCppModule("/src/sub"))
    state.removeCppModulesInDir("/src/sub")
    assertFalse(state.hasCppModule("/src/sub/c.ixx"))
    assertEquals(1, state.size())
  }

  @Test
  fun `a directory does not cover a sibling whose name it prefixes`() {
    val project = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(com.intellij.openapi.project.Project::class.java)) { _, _, _ -> null }
    val state = CppModulesStateImpl(project as com.intellij.openapi.project.Project)
    state.addCppModule(module("c", "/src/subdir/c.ixx"))
    // /src/sub is a string prefix of /src/subdir, but only whole path components count as
    // containment.
    assertFalse(state.dirContainsCppModule("/src/sub"))
    state.removeCppModulesInDir("/src/sub")
    assertTrue(state.hasCppModule("/src/subdir/c.ixx"))
  }
}
