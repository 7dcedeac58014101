/*
 * Test fixture that makes LLDB the debugger driver for CLion debugger tests. Its driver
 * configuration turns on terminal emulation on any non-Windows host. It also records, as user
 * data, whether the LLDB framework in use is the bundled one. Session settings set the shared test
 * toolchain's debugger to bundled LLDB within an update batch.
 */
package com.jetbrains.cidr.cpp.execution.debugger.lldb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Function;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.cpp.CPPTestCase;
import com.jetbrains.cidr.cpp.execution.debugger.CLionDebuggingFixture;
import com.jetbrains.cidr.cpp.execution.debugger.backend.CLionLLDBDriverConfiguration;
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerTestCase;
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.toolchains.OSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionLLDBDebuggingFixture<EXECUTION_FIXTURE extends CidrExecutionFixture<?>> extends CLionDebuggingFixture<EXECUTION_FIXTURE> {

  public CLionLLDBDebuggingFixture(@NotNull EXECUTION_FIXTURE fixture) {
    super(DebuggerDriverKind.LLDB, fixture);
  }

  @Override
  public @NotNull DebuggerDriverConfiguration createDriverConfiguration(@Nullable Function.Mono<GeneralCommandLine> driverCommandLineConfigurator) {
    return new CLionLLDBDriverConfiguration(myExecutionFixture.getProjectFixture().getProject(), CPPTestCase.getTestToolchain(), false,
                                            getEnvironment().getHostMachine().getOSType() != OSType.WIN) {
      {
        // This instance initializer runs after the superclass constructor, so the framework
        // lookups see a fully built configuration. The flag is true only when the framework file
        // for the default target architecture is the same file as the bundled one.
        putUserData(CidrDebuggerTestCase.IS_BUNDLED_LLDB, FileUtil.filesEqual(getLLDBFrameworkFile(getDefaultTargetArchitecture()),
                                                                              getBundledLLDBFrameworkFile(getDefaultTargetArchitecture())));
      }
      @Override
      public @NotNull GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType) throws ExecutionException {
        GeneralCommandLine commandLine = super.createDriverCommandLine(driver, architectureType);
        // With no configurator, the base command line is returned unchanged; otherwise the
        // configurator's result is returned and may be a different object.
        if(driverCommandLineConfigurator != null){
          return driverCommandLineConfigurator.fun(commandLine);
        } else {
          return commandLine;
        }
      }
    };
  }

  @Override
  protected void configureDebugSessionSettings() {
    final CPPToolchains toolchains = CPPToolchains.getInstance();
    // The change is made between beginUpdate and endUpdate on the shared toolchains instance.
    toolchains.beginUpdate();
    try {
      final CPPToolchains.Toolchain toolchain = CPPTestCase.getTestToolchain();
      toolchain.setDebugger(CPPDebugger.bundledLldb());
    } finally {
      // endUpdate sits in finally, so the update is closed even if reading the toolchain or
      // setting the debugger throws.
      toolchains.endUpdate();
    }
  }
}
