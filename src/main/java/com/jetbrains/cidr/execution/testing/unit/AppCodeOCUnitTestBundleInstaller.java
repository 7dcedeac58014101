/*
 * Prepares the launch of an XCTest bundle built by a test target. It chooses the process to start,
 * collects the binaries the run needs, and builds the command line through an
 * OCTestCommandLineConfigurator specialised with this installer's destination, build settings and
 * test scope. The constructor reads everything from the build configuration and execution target
 * at once, so later calls use only final fields. With no executable, the platform's xctest runner
 * is launched instead. UI-test detection happens once and feeds both the command line and the
 * decision to skip the device debug server.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.AppCodeExecutionTarget;
import com.jetbrains.cidr.execution.AppCodeInstaller;
import com.jetbrains.cidr.execution.AppCodeRunConfigurationType;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.CidrCommandLineConfigurator;
import com.jetbrains.cidr.execution.CidrProgramParameters;
import com.jetbrains.cidr.execution.ConfigurationExtensionContext;
import com.jetbrains.cidr.execution.OCInstaller;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestLog;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.OCTestCommandLineConfigurator;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AppCodeOCUnitTestBundleInstaller extends AppCodeInstaller {
  @NotNull
  private final CidrTestScope myTestScope;
  @Nullable
  private final File myTestHost;
  private final String myTestBundle;
  private final File myTestBundleBinary;
  private final UUID mySessionIdentifier;
  private final boolean myIsUITest;
  private final BuildDestination myBuildDestination;

  AppCodeOCUnitTestBundleInstaller(@NotNull AppCodeTestRunConfiguration runConfiguration,
                                   @NotNull ExecutionEnvironment environment,
                                   @NotNull BuildConfiguration buildConfiguration,
                                   @Nullable File testHost,
                                   @Nullable File executable,
                                   boolean runWithArch,
                                   @NotNull CidrProgramParameters params,
                                   @NotNull CidrTestScope testScope,
                                   @NotNull UUID sessionIdentifier,
                                   @NotNull ConfigurationExtensionContext context)
    throws ExecutionException {
    // A null executable means the xctest runner hosts the bundle. The directory argument is then
    // null and the runner path is resolved per platform, which throws for unsupported platforms
    // before any field is assigned.
    super(
      runConfiguration, environment, buildConfiguration,
      executable == null ? null : executable.getParentFile(),
      executable == null ? new File(getTestRunnerPath(buildConfiguration)) : executable,
      runWithArch,
      params,
      context);

    myTestScope = testScope;
    myTestHost = testHost;
    myTestBundle = buildConfiguration.getProductFilePath();
    myTestBundleBinary = buildConfiguration.getExecutableFile();
    mySessionIdentifier = sessionIdentifier;
    myIsUITest = isUITest(buildConfiguration);
    // The cast requires the environment's execution target to be an AppCodeExecutionTarget; any
    // other target fails here with a ClassCastException.
    myBuildDestination = ((AppCodeExecutionTarget)environment.getExecutionTarget()).getDestination();
  }

  @NotNull
  @Override
  public Set<File> getBinaryFiles() {
    // A canonical file set stores a binary reached through different paths only once.
    Set<File> result = FileCollectionFactory.createCanonicalFileSet();
    ContainerUtil.addIfNotNull(result, myTestHost);
    // Both getDynamicLibraryBinaries calls receive this set, so they share one record of
    // frameworks already visited.
    Set<PBXBuildFile> processedFrameworks = new HashSet<>();
    getDynamicLibraryBinaries(myBuildConfiguration, result, processedFrameworks);
    // If the host and the bundle binary are the same file, nothing more is added. Otherwise the
    // bundle binary joins the set, and a hosted bundle also contributes its host target's
    // libraries.
    if (!FileUtil.filesEqual(myTestHost, myTestBundleBinary)) {
      ContainerUtil.addIfNotNull(result, myTestBundleBinary);

      if (myTestHost != null) {
        // also collect the libraries of the dependency that produces the test host
        for (PBXTarget target: myBuildConfiguration.getTarget().getResolvedDependencies()) {
          BuildConfiguration configuration = myBuildConfiguration.getWithTarget(target);
          // The host's parent is compared with each dependency's product; for example, host
          // Foo.app/Foo matches a target whose product is Foo.app. The first match wins and the
          // loop stops.
          if (configuration != null && FileUtil.filesEqual(myTestHost.getParentFile(), configuration.getProductFile())) {
            getDynamicLibraryBinaries(configuration, result, processedFrameworks);
            break;
          }
        }
      }
    }
    return Collections.unmodifiableSet(result);
  }

  @NotNull
  @Override
  protected CidrCommandLineConfigurator createCommandLineBuilder() {
    return new OCTestCommandLineConfigurator(this, myAppParameters,
                                             myBuildConfiguration.getPlatform(),
                                             myBuildConfiguration.getRunArchitecture(),
                                             myBuildConfiguration.getConfigurationBuildPath(),
                                             myBuildConfiguration.getProductFileName(), myTestHost, myTestBundle, myIsUITest,
                                             myTestScope, mySessionIdentifier) {
      @Override
      protected void configParams(@NotNull GeneralCommandLine cl) throws ExecutionException {
        AppCodeRunConfigurationType configurationType = myRunConfiguration.getType();
        // The check runs when parameters are built, so an incompatible destination surfaces as an
        // ExecutionException before any standard parameter is added.
        if (!configurationType.isCompatibleWith(myBuildDestination)) {
          throw OCInstaller.unsupportedPlatform(configurationType, myPlatform);
        }
        super.configParams(cl);
      }


      @Override
      @NotNull
      protected File getTempConfigurationDir() {
        // With no resources folder setting, the configurator's default temp directory is used.
        // Otherwise the directory is the setting's relative path under the target build directory.
        String resourcesPath = myBuildConfiguration.getBuildSetting("UNLOCALIZED_RESOURCES_FOLDER_PATH").getString();
        return resourcesPath == null
               ? super.getTempConfigurationDir() :
               new File(myBuildConfiguration.getTargetBuildDir(), resourcesPath);

      }

      @Override
      @NotNull
      protected SimulatorRuntime getSimulator() {
        return myBuildDestination.getSimulator().getRuntime();
      }

      @Override
      @NotNull
      protected AMDevice getDevice() throws ExecutionException {
        return myBuildDestination.getDeviceSafe();
      }

      @Nullable
      @Override
      protected String getProductModuleName() {
        // With no resolve configuration, the problem is logged as an error and null is returned. A
        // null module name from SwiftModuleManager also yields null, but without logging.
        OCResolveConfiguration resolveConfig = myBuildConfiguration.getResolveConfiguration();
        if (resolveConfig != null) {
          SwiftModuleManager moduleManager = SwiftModuleManager.getInstance(getProject());
          String moduleName = moduleManager.getProductModuleName(resolveConfig);
          if (moduleName != null) {
            return moduleName;
          }
        } else {
          CidrTestLog.LOG.error("Could not determine product module name, because no matching resolve context was found");
        }
        return null;
      }
    };
  }

  @Override
  public boolean shouldStartDebugServerOnDevice() {
    // UI tests never get the device debug server; other tests follow the base class's decision.
    return !myIsUITest && super.shouldStartDebugServerOnDevice();
  }

  @NotNull
  private static String getTestRunnerPath(@NotNull BuildConfiguration buildConfig) throws ExecutionException {
    // macOS uses xctest from the Xcode directory. The iOS and tvOS simulators use the platform's
    // agent copy on Xcode 9 and later, and the SDK copy on earlier versions. Every other platform
    // type gets an ExecutionException.
    switch (buildConfig.getPlatform().getType()) {
      case MACOS:
        return XcodeBase.getSubFilePath("usr/bin/xctest");

      case IOS_SIMULATOR:
      case TVOS_SIMULATOR:
        if (XcodeBase.getVersion().isOrGreaterThan(9)) {
          return buildConfig.getPlatform().getRootSubFilePath("Developer/Library/Xcode/Agents/xctest");
        }
        else {
          return buildConfig.getSdk().getSubFilePath("Developer/usr/bin/xctest");
        }

      default:
        throw new ExecutionException(AppCodeBundle.message("run.deviceDoesNotSupportLogicTests", buildConfig.getPlatform().getDisplayName()));
    }
  }

  private static boolean isUITest(@NotNull BuildConfiguration buildConfig) {
    // The read action lets the target model be queried from whatever thread constructs the
    // installer.
    return ReadAction.compute(() -> buildConfig.getTarget().isXCUITestTests());
  }
}
