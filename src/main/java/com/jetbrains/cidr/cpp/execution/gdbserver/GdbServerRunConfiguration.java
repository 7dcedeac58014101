package com.jetbrains.cidr.cpp.execution.gdbserver;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.Utils;
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A CMake target started under gdbserver and debugged through it; the remote-host kind extends it.
 * Its own settings are saved in a gdbserver child element next to the base configuration's state.
 */
public abstract class GdbServerRunConfiguration extends CMakeAppRunConfiguration {
  private static final String TAG_GDB_SERVER = "gdbserver";

  private @NotNull String myGdbRemoteString = "";
  private @NotNull String myGdbServerPath = "";
  private @NotNull DownloadType myDownloadType = DownloadType.UPDATED_ONLY;
  private int myWarmUpMs;
  private @NotNull DebuggerData myDebuggerData = new DebuggerData();

  protected GdbServerRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The 'target remote' argument GDB connects with, such as host:port. */
  public @NotNull String getGdbRemoteString() {
    return myGdbRemoteString;
  }

  public void setGdbRemoteString(@NotNull String gdbRemoteString) {
    myGdbRemoteString = gdbRemoteString;
  }

  /** The gdbserver executable; empty for the launcher's default. */
  public @NotNull String getGdbServerPath() {
    return myGdbServerPath;
  }

  public void setGdbServerPath(@NotNull String gdbServerPath) {
    myGdbServerPath = gdbServerPath;
  }

  public @NotNull DownloadType getDownloadType() {
    return myDownloadType;
  }

  public void setDownloadType(@NotNull DownloadType downloadType) {
    myDownloadType = downloadType;
  }

  /** How long GDB waits for gdbserver to start listening, in milliseconds. */
  public int getWarmUpMs() {
    return myWarmUpMs;
  }

  public void setWarmUpMs(int warmUpMs) {
    myWarmUpMs = warmUpMs;
  }

  public @NotNull DebuggerData getDebuggerData() {
    return myDebuggerData;
  }

  public void setDebuggerData(@NotNull DebuggerData debuggerData) {
    myDebuggerData = debuggerData;
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    Element server = element.getChild(TAG_GDB_SERVER);
    if (server == null) return;
    myGdbRemoteString = server.getAttributeValue("remote", "");
    myGdbServerPath = server.getAttributeValue("executable", "");
    myDownloadType = Utils.readEnumAttr(server, "download-type", DownloadType.UPDATED_ONLY);
    myWarmUpMs = Utils.readIntAttr(server, "warmup-ms", 0);
    myDebuggerData.readExternal(server);
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    Element server = new Element(TAG_GDB_SERVER);
    element.addContent(server);
    server.setAttribute("remote", myGdbRemoteString);
    server.setAttribute("executable", myGdbServerPath);
    server.setAttribute("download-type", myDownloadType.name());
    server.setAttribute("warmup-ms", String.valueOf(myWarmUpMs));
    myDebuggerData.writeExternal(server);
  }
}
