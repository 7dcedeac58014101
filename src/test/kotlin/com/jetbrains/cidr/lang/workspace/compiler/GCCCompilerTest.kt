/*
 * Checks how compiler instances collect defines, search paths and switches, and how a compiler
 * kind and a language are resolved from executable names and switches. The GCC collection tests
 * run /usr/bin/gcc, so that compiler must be installed. For MSVC, the system paths come from the
 * environment prepared for the compiler's command line. CompilerSwitchRulesTest adds two rewrites
 * that need no compiler run: parsing nvcc dry-run output and folding MSVC precompiled-header
 * switches.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.external.tool.HeuristicDetector
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

class GCCCompilerTest {
  /**
   * A GCC instance for /usr/bin/gcc working in dir, with a default tool environment and a fresh
   * temp file pool.
   */
  private fun gcc(dir: Path): OCCompiler =
    GCCCompilerKind.getCompilerInstance(File("/usr/bin/gcc"), dir.toFile(), CidrToolEnvironment(), BaseTempFilesPool())

  @Test
  fun gccReportsItsMacrosAndSearchPathsForTheSwitches(@TempDir dir: Path) {
    val include = File(dir.toFile(), "inc").apply { mkdirs() }
    // switches built the GCC way; the output and compile-only switches are dropped for the run
    val switches = GCCSwitchBuilder(CidrSwitchBuilder())
      .withMacro("ANSWER", "42").withIncludePath(include.path).withLanguageStandard(com.jetbrains.cidr.lang.OCLanguageStandard.CPP17)
      .withObjectFile("main.o").build()
    // The reported switches keep the macro, include and standard switches but not the object-file
    // output.
    val info = gcc(dir).collectInfo(CLanguageKind.CPP, switches)

    // The RAW format gives switches as written, for example -DANSWER=42 built from
    // withMacro("ANSWER", "42").
    assertEquals(listOf("-DANSWER=42", "-I${include.path}", "-std=c++17"), info.switches.getList(CidrCompilerSwitches.Format.RAW))
    assertTrue("#define ANSWER 42" in info.defines)
    // 201703L is the value the C++ standard fixes for __cplusplus under C++17.
    assertTrue("#define __cplusplus 201703L" in info.defines)
    val system = info.headersSearchPaths.filter { it.kind == HeadersSearchPath.Kind.SYSTEM }.map { it.path }
    // The user's -I path is reported as a SYSTEM path and comes first, ahead of gcc's own C++
    // library paths.
    assertEquals(include.path, system.first())
    assertTrue(system.any { it.contains("/include/c++/") })
  }

  @Test
  fun aSwitchTheCompilerRejectsIsAnError(@TempDir dir: Path) {
    val error = assertThrows<ExecutionException> {
      // gcc rejects the unknown -std value; collectInfo raises ExecutionException, and its message
      // carries the bad value.
      gcc(dir).collectInfo(CLanguageKind.C, CidrCompilerSwitches(listOf("-std=no-such-standard")))
    }
    assertTrue(error.message!!.contains("no-such-standard"))
  }

  @Test
  fun msvcSystemPathsComeFromTheEnvironmentTheCompilerRunsIn(@TempDir dir: Path) {
    // The overridden prepare sets INCLUDE on every command line this environment prepares.
    val environment = object : CidrToolEnvironment() {
      override fun prepare(commandLine: GeneralCommandLine, prepareFor: PrepareFor) {
        commandLine.environment["INCLUDE"] = "C:\\VC\\include;C:\\Kits\\ucrt"
      }
    }
    val info = MSVCCompilerKind.getCompilerInstance(File("cl.exe"), dir.toFile(), environment, BaseTempFilesPool())
      .collectInfo(CLanguageKind.CPP, CidrCompilerSwitches(listOf("/IC:\\mine")))
    // Only INCLUDE's two entries, split on ';', are SYSTEM paths; the /I path is not among them.
    assertEquals(listOf("C:\\VC\\include", "C:\\Kits\\ucrt"), info.headersSearchPaths.filter { it.kind == HeadersSearchPath.Kind.SYSTEM }.map { it.path })
  }

  @Test
  fun languageComesFromTheLastLanguageSwitch() {
    // With several language switches the last one wins: "-x c" followed by "-xobjective-c++" gives
    // OBJ_CPP, and with no language switch the result is null.
    assertEquals(CLanguageKind.OBJ_CPP, GCCCompilerKind.resolveLanguage(listOf("-x", "c", "-xobjective-c++")))
    assertNull(GCCCompilerKind.resolveLanguage(listOf("-c", "main.c")))
    // /TP (treat as C++) followed by /Tcmain.c (a C source) ends as C.
    assertEquals(CLanguageKind.C, MSVCCompilerKind.resolveLanguage(listOf("/TP", "/Tcmain.c")))
  }

  @Test
  fun compilerKindIsResolvedByExecutableName(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val environment = CidrToolEnvironment()
    fun kind(name: String) = OCCompilerResolver.resolve(project, Paths.get(name), environment)
    // A target prefix and a version suffix around g++ are still taken as GCC, while an arbitrary
    // prefix as in "mygcc" is not.
    assertEquals(GCCCompilerKind, kind("/usr/bin/x86_64-linux-gnu-g++-12"))
    assertEquals(ClangCompilerKind, kind("clang++"))
    // A Windows path with backslashes resolves to MSVC by its cl.exe name.
    assertEquals(MSVCCompilerKind, kind("C:\\VC\\bin\\cl.exe"))
    assertEquals(UnknownCompilerKind, kind("mygcc"))

    // a toolchain without its own compilers gets the platform's default driver
    val toolchain = CPPToolchains.Toolchain(OS.Linux)
    // For C++ on Linux the result is the plain "c++" driver paired with the GCC kind.
    assertEquals(Paths.get("c++") to GCCCompilerKind, HeuristicDetector.detectCompiler(project, CPPEnvironment(toolchain), CLanguageKind.CPP))
  }
}

/**
 * Checks two switch rewrites that need no compiler run.
 */
class CompilerSwitchRulesTest {
  @Test
  fun nvccDryRunGivesTheHostCompilerItsFlagsAndTheCudaSetup() {
    // Each line is nvcc dry-run output prefixed with "#$ ": environment assignments first, then
    // the commands of each step.
    val parser = NVCCOutputParser(listOf(
      "#\$ _NVVM_BRANCH_=nvvm",
      "#\$ TOP=/usr/local/cuda-12.2/bin/..",
      "#\$ cicc --c++17 --gnu_version=120200 -arch compute_52 \"main.cpp1.ii\"",
      "#\$ gcc -D__CUDA_ARCH__=520 -D__CUDACC__ -D__NVCC__ -I\"/opt/inc\" -std=c++17 -E -x c++ \"main.cu\" -o \"main.ii\"",
    ))
    // The install dir is TOP's value as written, with the trailing /.. kept.
    assertEquals("/usr/local/cuda-12.2/bin/..", parser.getCUDAInstallDir())
    // The standard is returned in the host compiler's -std= form, not as cicc's --c++17.
    assertEquals("-std=c++17", parser.getCxxStandard())
    // The host compiler is the gcc step, not cicc.
    assertEquals("gcc", parser.getCompiler())
    // The quotes around /opt/inc are stripped, while the quoted input "main.cu" and -o "main.ii"
    // are dropped.
    assertEquals(listOf("-D__CUDA_ARCH__=520", "-D__CUDACC__", "-D__NVCC__", "-I/opt/inc", "-std=c++17", "-E", "-x", "c++"), parser.getFlags())
  }

  @Test
  fun msvcPrecompiledHeaderSwitchesBecomeOneForcedInclude() {
    // /Yu, /Yc and /FI for the same header collapse into one /FIpch.h, /Fp is dropped, and other
    // switches such as /O2 follow in their order.
    assertEquals(listOf("/FIpch.h", "/O2"), MSVCCompilerKind.fixPchSwitches(listOf("/Yupch.h", "/FIpch.h", "/Ycpch.h", "/Fppch.pch", "/O2")))
  }
}
