/*
 * Checks the compile command sent to clangd, which is built from an IDE facade's compilation
 * command. Facades, contexts and projects are proxies that answer by method name, so each test
 * fixes exactly the calls made by the code under test. The first test goes through
 * createClionCompileCommandParams, which also fills the macro, tidy and name-hint references. The
 * second calls the facade's getCompilationCommand directly, with and without C++20 module paths.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

class ClangLanguageServiceUtilsTest {
  /**
   * Creates a proxy of T whose every method returns answer applied to the method's name; arguments
   * are ignored.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

  @Test
  fun compileCommandDisablesStandardPathsAndEndsWithMacrosAndEntryFile() {
    // Here main.cpp, not a.cpp, ends the command line, /build becomes the directory, and #define X
    // 1 goes to the macros reference.
    val command = ClangUtils.ClangCompilationCommand("/src/a.cpp", "/src/main.cpp", "/build", "/usr/bin/clang++",
                                                     listOf("-I", "/inc", "-std:c++17", "-I-", "-DX=1"), "#define X 1")
    val facade = proxy<ClangIdeFacade> { name ->
      when (name) {
        "getCompilationCommand" -> ClangIdeFacade.ClangdCompilationCommand(command, UnusedIncludesInspectionMode.Off)
        else -> null
      }
    }
    // Any method other than these two throws, so the parameters are built from the facade and the
    // URL converter alone.
    val context = proxy<ClangDaemonContext> { name ->
      when (name) {
        "getIdeFacade" -> facade
        "getUrlConverter" -> ClangUrlConverter()
        else -> throw UnsupportedOperationException(name)
      }
    }
    val project = proxy<Project> { null }
    val macros = Ref.create<String>()
    val tidy = Ref.create<ClionClangTidyConfigParams>()
    val namehints = Ref.create<ClionClangNamehintConfigParams>()

    // The macros file path given here reappears as the -imacros switch.
    val params = ClangLanguageServiceUtils.createClionCompileCommandParams(context, project, LightVirtualFile("a.cpp", null, ""),
                                                                           "/macros/a.cpp", macros, tidy, namehints)!!
    val sep = File.separator
    // Paths are rewritten with the platform separator, and four standard-path switches follow the
    // compiler. -std:c++17 becomes -std=c++17, and -imacros is joined to its path without a space.
    assertEquals(listOf("${sep}usr${sep}bin${sep}clang++", "-nostdinc", "-nostdlib", "-nostdlibinc", "-ccc-no-implicit-pch-or-pth",
                        "-I", "${sep}inc", "-std=c++17", "-I-", "-DX=1", "-imacros${sep}macros${sep}a.cpp", "${sep}src${sep}main.cpp"),
                 params.commandLine)
    assertEquals("/build", params.directory)
    assertEquals("#define X 1", macros.get())
    assertNull(tidy.get(), "no tidy configuration is sent when there is none")
    // Name hints come back enabled for a project proxy that answers every call with null.
    assertTrue(namehints.get().isEnabled)
  }

  @Test
  fun indexerCommandCarriesMacrosFileModuleOptionsAndDefines() {
    val command = ClangUtils.ClangCompilationCommand("/src/m.cpp", "/src/m.cpp", "/build", "clang++", listOf("-DX=1"), "#define X 1")
    // Default interface methods run their real body through invokeDefault; every other method
    // answers with the fixed command.
    val facade = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ClangIdeFacade::class.java)) { p, m, args ->
      if (m.isDefault) InvocationHandler.invokeDefault(p, m, *args)
      else ClangIdeFacade.ClangdCompilationCommand(command, UnusedIncludesInspectionMode.Off)
    } as ClangIdeFacade
    val project = proxy<Project> { null }
    val file = LightVirtualFile("m.cpp", null, "")

    val withModules = facade.getCompilationCommand(ClangUrlConverter(), project, file, "clion.macros.file2",
                                                   Cpp20ModulesContext("/c/cpp20.modulemap", "/c/pcm", "/c/module.modulemap"))!!
    val line = withModules.ccParams.commandLine
    // The module switches come after -imacros and before the source file; the two map files are
    // passed through -Xclang, while the prebuilt path is passed directly.
    assertEquals(listOf("clang++", "-nostdinc", "-nostdlib", "-nostdlibinc", "-ccc-no-implicit-pch-or-pth", "-DX=1",
                        "-imacrosclion.macros.file2", "-fmodules", "-fcxx-modules", "-fno-implicit-module-maps",
                        "-fno-builtin-module-map", "-fprebuilt-module-path=/c/pcm", "-Xclang", "-fmodule-map-file=/c/module.modulemap",
                        "-Xclang", "-fcpp20-module-map-file=/c/cpp20.modulemap", "${File.separator}src${File.separator}m.cpp"), line)
    assertEquals("#define X 1", withModules.ppDefines)
    // In this context the two map-file paths are empty, while the prebuilt path stays set.
    val without = facade.getCompilationCommand(ClangUrlConverter(), project, file, "m", Cpp20ModulesContext("", "/c/pcm", ""))!!
    assertFalse(without.ccParams.commandLine.contains("-fmodules"), "no module options while a module path is unknown")
  }
}
