/*
 * Adds three remote settings to the gdbserver run configuration: a host id, an upload path and
 * default gdbserver arguments, each a nullable field with a plain getter and setter. getState
 * builds the launch state around a RemoteGdbServerLauncher, which gets this configuration and the
 * toolchain taken from its debugger data. The settings are saved in and read from one child
 * element, after the parent class has handled the same element first.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.remote;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.execution.gdbserver.GdbServerRunConfiguration;
import com.jetbrains.cidr.execution.CidrCommandLineState;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CMake target uploaded to a host reached over SSH, started there under gdbserver and debugged from here.
 */
public class RemoteGdbServerRunConfiguration extends GdbServerRunConfiguration {
  /**
   * Both readExternal and writeExternal use this name, so changing it stops saved settings from
   * loading.
   */
  private static final String TAG_REMOTE = "remote-gdbserver";

  /**
   * Null means unset: writeExternal leaves out the attribute of a null field, and readExternal
   * turns a missing attribute back into null.
   */
  private @Nullable String myHostId;
  private @Nullable String myUploadFile;
  private @Nullable String myDefaultGdbServerArgs;

  public RemoteGdbServerRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The id the remote host's SSH settings are kept under. */
  public @Nullable String getHostId() {
    return myHostId;
  }

  public void setHostId(@Nullable String hostId) {
    myHostId = hostId;
  }

  /** The path on the host the program is uploaded to. */
  public @Nullable String getUploadFile() {
    return myUploadFile;
  }

  public void setUploadFile(@Nullable String uploadFile) {
    myUploadFile = uploadFile;
  }

  /** The gdbserver arguments used when none are given: the port and the uploaded program. */
  public @Nullable String getDefaultGdbServerArgs() {
    return myDefaultGdbServerArgs;
  }

  public void setDefaultGdbServerArgs(@Nullable String defaultGdbServerArgs) {
    myDefaultGdbServerArgs = defaultGdbServerArgs;
  }

  @Override
  public @Nullable CidrCommandLineState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    // A new launcher and toolchain are made on each call; for a bundled or external debugger the
    // toolchain comes from DebuggerData.withDebugger rather than straight from the toolchain list.
    return new CidrCommandLineState(environment, new RemoteGdbServerLauncher(environment, this, getDebuggerData().getOrCreateDebuggerToolchain()));
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    Element remote = element.getChild(TAG_REMOTE);
    // When there is no child element, the three fields keep the values they already hold instead
    // of being set to null.
    if (remote == null) return;
    myHostId = remote.getAttributeValue("host-id");
    myUploadFile = remote.getAttributeValue("upload-file");
    myDefaultGdbServerArgs = remote.getAttributeValue("default-args");
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    // The child is added even when all three fields are null, so a later read finds an empty
    // element and sets every field to null.
    Element remote = new Element(TAG_REMOTE);
    element.addContent(remote);
    if (myHostId != null) remote.setAttribute("host-id", myHostId);
    if (myUploadFile != null) remote.setAttribute("upload-file", myUploadFile);
    if (myDefaultGdbServerArgs != null) remote.setAttribute("default-args", myDefaultGdbServerArgs);
  }
}
