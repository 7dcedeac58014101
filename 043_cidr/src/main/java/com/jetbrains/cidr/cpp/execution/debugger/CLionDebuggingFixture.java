/*
 * Supplies a C/C++ debugging fixture that takes every environment detail from the shared test
 * environment in CPPTestCase: the debuggee architecture, the gdbserver location, how paths are
 * written into the application's environment, and the GDB-based attach debugger. Subclasses only
 * fix the concrete execution fixture type.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.cpp.CPPTestCase;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.GDB;
import com.jetbrains.cidr.cpp.toolchains.MSVC;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.execution.debugger.CidrLocalAttachDebugger;

import java.io.File;
import java.util.List;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;

public abstract class CLionDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>> extends CidrDebuggingFixture<EXECUTION_FIXTURE> {
  public CLionDebuggingFixture(EXECUTION_FIXTURE executionFixture) {
    super(executionFixture);
  }

  @Override
  public @NotNull CPPEnvironment getEnvironment() {
    return CPPTestCase.getTestCPPEnvironment();
  }

  @NotNull
  @Override
  protected ArchitectureType getArchitectureType() {
    // Only MSVC toolchains yield a known architecture, read from the first element of the option
    // triple: an arch ending in "amd64" or "x64" gives X86_64, one ending in "x86" gives I386, and
    // any other value gives UNKNOWN, as does every non-MSVC environment.
    CPPEnvironment env = getEnvironment();
    if (env.isMSVC()) {
      List<CPPToolSet.Option> options = env.getToolchain().getToolSetOptions();
      Triple<MSVC.Arch, MSVC.Platform, MSVC.Version> triple = MSVC.getOptions(options);
      String arch = triple.getFirst().getValue();

      if (arch.endsWith("amd64") || arch.endsWith("x64")) {
        return ArchitectureType.X86_64;
      }

      if (arch.endsWith("x86")) {
        return ArchitectureType.I386;
      }

      return ArchitectureType.UNKNOWN;
    }

    return ArchitectureType.UNKNOWN;
  }

  @Override
  public @NotNull File getGdbserverExecutable() {
    GDB gdb = getEnvironment().getGDB();
    assertNotNull("GDB is not set for tests", gdb);
    // gdbserver is expected beside the GDB executable, with ".exe" added on Windows; the assert
    // fails the test instead of dereferencing a missing GDB.
    return new File(gdb.getExecutable().getParent(), "gdbserver" + (SystemInfo.isWindows ? ".exe" : ""));
  }

  @Override
  protected @NotNull String toAppEnvPath(@NotNull String path) {
    // With a MinGW or MSVC test toolchain, the path gets native separators and its backslashes are
    // escaped so they survive as literal characters; otherwise the environment's own conversion is
    // used.
    if (CPPTestCase.getTestMinGW() != null || CPPTestCase.getTestMSVC() != null) {
      return StringUtil.escapeBackSlashes(PathUtil.toSystemDependentName(path));
    }
    return getEnvironment().toEnvPath(path);
  }

  @Override
  public boolean supportsOCDebugging() {
    return false;
  }

  @NotNull
  @Override
  protected CidrLocalAttachDebugger getLocalAttachDebugger(@NotNull Project project) {
    return CLionLocalAttachDebuggerProvider.createGDBDebugger(project, CPPTestCase.getTestToolchain());
  }
}
