/*
 * Runs a debug process for an app on a device. doLoadTarget asks the run parameters' installer to
 * install the app, which yields the command line to run. createInferior then treats the driver as
 * an LLDBDriver and loads a remote launch with no sysroot and no path mappings. doStartTarget
 * stores the pid that the base class returns in a volatile field, so other threads can read it.
 * createInferior is protected and not final, so a subclass can pass its own sysroot or path
 * mappings.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.ConsoleFilterProvider;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.RunParameters;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Debug process of an app on a physical device: the installer puts the app on the device and
 * starts its debug server, and LLDB launches the app through that server.
 */
public class IPhoneDebugProcess extends CidrDebugProcess {
  /**
   * The run parameters are kept under their own type so that doLoadTarget and createInferior can
   * read the installer and the architecture from them.
   */
  @NotNull protected final RunParameters myRunParameters;
  @NotNull private final AMDevice myDevice;
  /** The process id of the app on the device, once started. */
  protected volatile long myPID;

  public IPhoneDebugProcess(@NotNull RunParameters parameters,
                            @NotNull AMDevice device,
                            @NotNull XDebugSession session,
                            @NotNull TextConsoleBuilder consoleBuilder,
                            @NotNull ConsoleFilterProvider backendFilterProvider,
                            boolean allowConcurrentSessions) throws ExecutionException {
    super(parameters, session, consoleBuilder, backendFilterProvider);
    myRunParameters = parameters;
    myDevice = device;
  }

  @NotNull
  public AMDevice getDevice() {
    return myDevice;
  }

  @Override
  protected @NotNull DebuggerDriver.Inferior doLoadTarget(@NotNull DebuggerDriver driver) throws ExecutionException {
    Installer installer = myRunParameters.getInstaller();
    // The install has to happen before loading, since its resulting command line is what the
    // remote launch runs.
    GeneralCommandLine installedCommandLine = installer.install();
    // Precondition: the session's driver must be an LLDBDriver, otherwise this cast throws
    // ClassCastException.
    return createInferior((LLDBDriver)driver, installer, null, List.of(), installedCommandLine);
  }

  protected DebuggerDriver.Inferior createInferior(@NotNull LLDBDriver driver,
                                                   @NotNull Installer installer,
                                                   @Nullable File sysroot,
                                                   @NotNull List<DebuggerDriver.PathMapping> pathMappings,
                                                   @NotNull GeneralCommandLine installedCommandLine) throws ExecutionException {
    // The architecture comes from the run parameters, and the command line from the install step.
    return driver.loadForRemoteLaunch(installer, myRunParameters.getArchitectureId(), installedCommandLine, sysroot, pathMappings);
  }

  @Override
  protected long doStartTarget(@NotNull DebuggerDriver.Inferior inferior) throws ExecutionException {
    // Until this runs, myPID holds its default value of 0.
    myPID = super.doStartTarget(inferior);
    return myPID;
  }
}
