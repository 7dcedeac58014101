/*
 * Supplies a Swift-specific LLDB debugger configuration for run environments whose project has a
 * Swift package. When the driver command line is built, the configuration first locates the LLDB
 * framework or shared library inside the configured Swift toolchain and stores it in a field. Only
 * then does it delegate to the base LLDB configuration, which reads that field through
 * getLLDBFrameworkFile.
 */
package com.jetbrains.swift.swiftpm.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.execution.debugger.CidrCustomDebuggerProvider;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriverConfiguration;
import com.jetbrains.swift.SwiftCompilerSettings;
import com.jetbrains.swift.SwiftLanguageBundle;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class SwiftPackageCustomDebuggerProvider implements CidrCustomDebuggerProvider {
  public boolean isAvailable(@NotNull final ExecutionEnvironment environment) {
    SwiftPackageManagerWorkspace workspace = SwiftPackageManagerWorkspace.getInstance(environment.getProject());
    return workspace.hasSwiftPackageProject();
  }

  @Override
  @NotNull
  public List<DebuggerDriverConfiguration> getDebuggerConfigurations() {
    return Collections.singletonList(new SwiftLLDBDriverConfiguration());
  }

  private static class SwiftLLDBDriverConfiguration extends LLDBDriverConfiguration {
    /**
     * Set by findLLDBFramework and null until createDriverCommandLine has run, so
     * getLLDBFrameworkFile relies on that call having happened first.
     */
    private File myLib;

    @NotNull
    @Override
    @NlsSafe
    public String getDriverName() {
      return "Swift LLDB";
    }

    @NotNull
    @Override
    protected File getLLDBFrameworkFile(@NotNull ArchitectureType architectureType) {
      return myLib;
    }

    @NotNull
    @Override
    public GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType)
      throws ExecutionException {
      FUCounterUsageLogger.getInstance().logEvent("swift.package", "swiftDebugger");
      // Must run before the super call so that myLib holds the located library when the base
      // configuration asks for it. A missing toolchain or library aborts here with an
      // ExecutionException.
      findLLDBFramework();

      return super.createDriverCommandLine(driver, architectureType);
    }

    private void findLLDBFramework() throws ExecutionException {
      File swiftToolchain = SwiftCompilerSettings.getInstance().getSwiftToolchainDir();
      if (swiftToolchain == null) {
        throw new ExecutionException(SwiftLanguageBundle.message("settings.swift.toolchain.path.invalid"));
      }

      // On macOS the framework is looked for inside the toolchain first, then under
      // SharedFrameworks at a path three levels above the toolchain directory.
      if (SystemInfo.isMac) {
        myLib = new File(swiftToolchain, "System/Library/PrivateFrameworks/LLDB.framework/");
        if (!myLib.exists()) {
          myLib = new File(swiftToolchain, "../../../SharedFrameworks/LLDB.framework/");
        }
      }
      else {
        // Elsewhere the candidates are tried in order: usr/lib/liblldb.so, then
        // usr/lib/swift-lldb/liblldb.so, then the first file under usr/lib whose name matches
        // liblldb.so with any suffix, for example liblldb.so.13.
        myLib = new File(swiftToolchain, "usr/lib/liblldb.so");
        if(!myLib.exists()) {
          myLib = new File(swiftToolchain, "usr/lib/swift-lldb/liblldb.so");
        }
        // Fall back to any versioned liblldb.so in usr/lib
        if (!myLib.exists()) {
          final List<File> lldbLibrary = FileUtil.findFilesByMask(Pattern.compile("liblldb\\.so(.*)"), new File(swiftToolchain, "usr/lib"));
          final File firstMatch = ContainerUtil.getFirstItem(lldbLibrary);
          if (firstMatch != null) {
            myLib = firstMatch;
          }
        }
      }

      // If every candidate fails, myLib holds the last path tried, and that path is named in the
      // error message.
      if (!myLib.exists()) {
        throw new ExecutionException(SwiftPackageManagerBundle.message("missing.lldb", myLib));
      }
    }

    @Override
    public boolean disableASLR() {
      return true;
    }

    @Override
    public boolean useSTLRenderers() {
      return false;
    }
  }
}
