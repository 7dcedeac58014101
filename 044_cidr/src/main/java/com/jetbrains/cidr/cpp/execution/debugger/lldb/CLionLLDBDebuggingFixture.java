/*
 * Test fixture that runs debugger scenarios against LLDB. When the driver configuration is built,
 * a toolchain set through setToolchain takes precedence over the shared test toolchain. A custom
 * LLDB path, read from a system property in setUp or set later, decides whether
 * configureDebugSessionSettings installs a custom LLDB or the bundled one. The driver
 * configuration records whether the LLDB in use is the bundled one, and callers may rewrite its
 * command line.
 */
package com.jetbrains.cidr.cpp.execution.debugger.lldb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Function;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.cpp.CPPTestUtil;
import com.jetbrains.cidr.cpp.execution.debugger.CLionDebuggingFixture;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerTestCase;
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionLLDBDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>>
  extends CLionDebuggingFixture<EXECUTION_FIXTURE> {

  /**
   * Optional override; null means CPPTestUtil.getTestToolchain() is used.
   */
  private CPPToolchains.Toolchain myToolchain;
  @Nullable
  private String myCustomLLDBPath;

  public CLionLLDBDebuggingFixture(@NotNull EXECUTION_FIXTURE fixture, @NotNull String testName) {
    super(DebuggerDriverKind.LLDB, fixture, testName);
  }

  @Override
  public void setUp() {
    super.setUp();
    // Overwrites any path set before setUp, so a forced path must be set through setCustomLLDBPath
    // after setUp; an unset property gives null, which selects the bundled LLDB.
    myCustomLLDBPath = System.getProperty("cpp.test.customLLDBPath");
  }

  @NotNull
  public DebuggerDriverConfiguration createDriverConfiguration(@Nullable Function.Mono<GeneralCommandLine> driverCommandLineConfigurator) {
    CPPToolchains.Toolchain toolchain = myToolchain != null ? myToolchain : CPPTestUtil.getTestToolchain();
    // Terminal emulation depends only on the host OS here, not on whether the host is remote.
    return new CLionLLDBDriverConfiguration(myExecutionFixture.getProjectFixture().getProject(), toolchain, false, getEnvironment().getHostMachine().getOs() != OS.Windows) {

      {
        // Stores under IS_BUNDLED_LLDB whether the LLDB framework file for the default target
        // architecture is the same file as the bundled one.
        putUserData(CidrDebuggerTestCase.IS_BUNDLED_LLDB, FileUtil.filesEqual(getLLDBFrameworkFile(getDefaultTargetArchitecture()), getBundledLLDBFrameworkFile(getDefaultTargetArchitecture())));
      }

      @Override
      @NotNull
      public GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver,
                                                        @NotNull ArchitectureType architectureType) throws ExecutionException {
        GeneralCommandLine line = super.createDriverCommandLine(driver, architectureType);
        if (driverCommandLineConfigurator != null) {
          // The configurator's result replaces the line; a null configurator leaves it unchanged.
          line = driverCommandLineConfigurator.fun(line);
        }
        return line;
      }
    };
  }

  protected void configureDebugSessionSettings() {
    // endUpdate sits in finally, so the update bracket is closed even if setting the debugger
    // throws.
    CPPToolchains.getInstance().beginUpdate();
    try {
      if (myCustomLLDBPath != null) {
        CPPTestUtil.getTestToolchain().setDebugger(CPPDebugger.customLldb(myCustomLLDBPath));
      } else {
        CPPTestUtil.getTestToolchain().setDebugger(CPPDebugger.bundledLldb());
      }
    } finally {
      CPPToolchains.getInstance().endUpdate();
    }
  }

  /**
   * Takes effect on the next createDriverConfiguration call; null restores the shared test
   * toolchain.
   */
  public void setToolchain(@Nullable CPPToolchains.Toolchain toolchain) {
    myToolchain = toolchain;
  }

  /**
   * Only configureDebugSessionSettings reads this; a later setUp replaces it with the system
   * property.
   */
  public void setCustomLLDBPath(@Nullable String customLLDBPath) {
    myCustomLLDBPath = customLLDBPath;
  }

  @Nullable
  public String getCustomLLDBPath() {
    return myCustomLLDBPath;
  }
}
