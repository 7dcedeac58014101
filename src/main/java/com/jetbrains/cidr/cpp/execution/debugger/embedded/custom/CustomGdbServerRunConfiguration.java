/*
 * Defines a CMake application run configuration that debugs through a user-chosen GDB server: its
 * server executable, remote connection arguments, reset command, warm-up delay and download type.
 * readExternal and writeExternal round-trip those settings through a child XML element after the
 * base class has handled its own state. checkConfiguration validates them before a run, and
 * getState wraps a fresh launcher built from this object. The class also implements the
 * debug-target parameter interface with plain in-memory fields, and adds an MCU reset action to
 * the debug session's actions when a reset command is set.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.McuResetAction;
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode;
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetParameters;
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.WriteExternalException;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.Utils;
import com.jetbrains.cidr.execution.CidrCommandLineState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a CMake target under a user-supplied GDB server. Its own settings are saved in a
 * custom-gdb-server child element next to the base configuration's state.
 */
public class CustomGdbServerRunConfiguration extends CMakeAppRunConfiguration implements RunConfigurationWithSuppressedDefaultRunAction,
                                                                                     DebugTargetParameters {
  /**
   * The tag and attribute names form the saved XML format; renaming one means settings stored
   * under the old name are no longer read back.
   */
  private static final String TAG_CUSTOM_GDB_SERVER = "custom-gdb-server";
  public static final String ATTR_VERSION = "version";
  private static final String ATTR_EXECUTABLE = "executable";
  private static final String ATTR_RESETCOMMAND = "reset-cmd";
  private static final String ATTR_WARM_UP_MS = "warmup-ms";
  /**
   * Used both as the initial value of resetCommand and as readExternal's fallback, so a new
   * configuration and a loaded one without the attribute agree.
   */
  private static final String DEFAULT_RESET_CMD = "monitor reset";
  private static final String ATTR_GDB_CONNECT = "gdb-connect";
  
  /**
   * Empty means not yet set; checkConfiguration rejects a configuration whose value is still
   * empty.
   */
  private String gdbRemoteString = "";
  @NotNull private String resetCommand = DEFAULT_RESET_CMD;
  /**
   * Saved as a decimal string (1500 is written as "1500") and parsed back by Utils.readIntAttr,
   * with 0 when the attribute is absent.
   */
  private int warmUpMs = 0;
  /**
   * A new configuration starts with UPDATED_ONLY, while readExternal uses ALWAYS when an existing
   * element has no download-type attribute.
   */
  private DownloadType myDownloadType = DownloadType.UPDATED_ONLY;
  @NotNull private String serverExecutable = "";

  public CustomGdbServerRunConfiguration(Project project, ConfigurationFactory factory, String name){
    super(project, factory, name);
  }

  public String getGdbRemoteString() {
    return gdbRemoteString;
  }

  public void setGdbRemoteString(@NotNull String gdbRemoteString) {
    this.gdbRemoteString = gdbRemoteString;
  }

  @Override
  public void readExternal(@NotNull Element parentElement) throws InvalidDataException {
    // Base state is loaded before the child element is inspected, matching the order writeExternal
    // uses.
    super.readExternal(parentElement);
    // If the child element is absent, every field keeps its current value rather than being reset.
    Element targetElm = parentElement.getChild(TAG_CUSTOM_GDB_SERVER);
    if (targetElm != null) {
      // Missing attributes fall back per field: an empty string, the default reset command, 0 ms
      // warm-up, and ALWAYS for the download type.
      gdbRemoteString = targetElm.getAttributeValue(ATTR_GDB_CONNECT, "");
      serverExecutable = targetElm.getAttributeValue(ATTR_EXECUTABLE, "");
      resetCommand = targetElm.getAttributeValue(ATTR_RESETCOMMAND, DEFAULT_RESET_CMD);
      warmUpMs = Utils.readIntAttr(targetElm, ATTR_WARM_UP_MS, 0);
      // The enum is stored by constant name, so renaming a DownloadType constant changes which
      // saved value maps to it.
      myDownloadType = Utils.readEnumAttr(targetElm, "download-type", DownloadType.ALWAYS);
    }
  }

  @Override
  public void writeExternal(@NotNull Element parentElement) throws WriteExternalException {
    // The base state is written first, then this element is appended under the same parent.
    super.writeExternal(parentElement);
    Element targetElm = new Element(TAG_CUSTOM_GDB_SERVER);
    // The element is attached by reference, so attributes set on it after addContent still end up
    // in the saved output.
    parentElement.addContent(targetElm);
    // Format version marker, written on every save.
    targetElm.setAttribute(ATTR_VERSION, "1");
    targetElm.setAttribute(ATTR_GDB_CONNECT, gdbRemoteString);
    targetElm.setAttribute(ATTR_EXECUTABLE, serverExecutable);
    targetElm.setAttribute(ATTR_RESETCOMMAND, resetCommand);
    targetElm.setAttribute(ATTR_WARM_UP_MS, String.valueOf(warmUpMs));
    // name() is the form that readEnumAttr reads back in readExternal.
    targetElm.setAttribute("download-type", myDownloadType.name());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    // Base-class problems are reported first; only the first failing check is ever reported, since
    // each one throws.
    super.checkConfiguration();
    // The empty check comes before the existence lookup, so a blank field gets its own message.
    if (serverExecutable.isEmpty()) {
      throw new RuntimeConfigurationException("GDB Server executable is not specified");
    }
    // Runs only for a non-empty value, so serverExecutableExists never sees the empty string from
    // here.
    if (!serverExecutableExists()) {
      throw new RuntimeConfigurationException("Wrong GDB Server executable");
    }
    // Checked last: with both the executable and the remote string blank, the user sees only the
    // executable message.
    if (gdbRemoteString.isEmpty()) {
      throw new RuntimeConfigurationException("Target remote arguments are not specified");
    }
  }

  /**
   * Accepts either a path to an executable file or a bare name found on PATH. On Windows a further
   * Windows-specific path lookup is tried before giving up.
   */
  public boolean serverExecutableExists() {
    File file = new File(serverExecutable);
    // A relative path is resolved by File against the IDE process's working directory, not the
    // project. A bare name such as a server command not present there falls through to the PATH
    // lookup.
    if (file.canExecute() || PathEnvironmentVariableUtil.findInPath(serverExecutable) != null) {
      return true;
    } else if (SystemInfo.isWindows) {
      return PathEnvironmentVariableUtil.findExecutableInWindowsPath(serverExecutable, null) != null;
    }
    return false;
  }

  @Override
  @Nullable
  public CidrCommandLineState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) {
    // A new launcher is built for each run from this configuration's settings at that moment.
    CustomGdbServerLauncher launcher = new CustomGdbServerLauncher(env, this);
    // The launcher receives this configuration itself, so it reads the settings held here at the
    // time it uses them.
    return new CidrCommandLineState(env, launcher);
  }

  @NotNull
  public String getServerExecutable() {
    return serverExecutable;
  }

  public void setServerExecutable(@NotNull String serverExecutable) {
    this.serverExecutable = serverExecutable;
  }

  @NotNull
  public String getResetCommand() {
    return resetCommand;
  }

  public void setResetCommand(@NotNull String resetCommand) {
    this.resetCommand = resetCommand;
  }

  public int getWarmUpMs() {
    return warmUpMs;
  }

  public void setWarmUpMs(int warmUpMs) {
    this.warmUpMs = warmUpMs;
  }

  public DownloadType getDownloadType() {
    return myDownloadType;
  }

  public void setDownloadType(DownloadType downloadType) {
    myDownloadType = downloadType;
  }

  // As a debug target the configuration runs its own GDB server and connects GDB to it in remote
  // mode; the other debug-target settings keep these values.
  private static final AtomicInteger ourNextUniqueId = new AtomicInteger();
  /**
   * Taken from a shared counter when the instance is created; the first instance gets 1 and each
   * later one the next value.
   */
  private final int myUniqueId = ourNextUniqueId.incrementAndGet();
  private boolean myConsoleEnabled;
  private int myConsolePort;
  /**
   * The GDB server defaults to enabled and the connection to REMOTE, so GDB is started against the
   * server this configuration launches.
   */
  private boolean myGdbServerEnabled = true;
  @NotNull private ConnectionMode myConnectionMode = ConnectionMode.REMOTE;
  @NotNull private String myCustomScript = "";
  @NotNull private String myDebuggerWorkingDir = "";
  /**
   * LinkedHashMap keeps variables in the order they were added.
   */
  @NotNull private Map<String, String> myDebuggerEnvVars = new LinkedHashMap<>();
  private boolean myDebuggerEnvPassParent = true;
  @Nullable private String myEnvironmentFile;
  @NotNull private DebuggerData myDebuggerData = new DebuggerData();
  private boolean myResetBeforeLoad;
  private boolean myResetAfterLoad;

  @Override
  public int getUniqueID() {
    return myUniqueId;
  }

  @Override
  public boolean isConsoleEnabled() {
    return myConsoleEnabled;
  }

  @Override
  public void setConsoleEnabled(boolean consoleEnabled) {
    myConsoleEnabled = consoleEnabled;
  }

  @Override
  public int getConsolePort() {
    return myConsolePort;
  }

  @Override
  public void setConsolePort(int consolePort) {
    myConsolePort = consolePort;
  }

  @Override
  public boolean isGdbserverEnable() {
    return myGdbServerEnabled;
  }

  @Override
  public void setGdbserverEnable(boolean gdbServerEnabled) {
    myGdbServerEnabled = gdbServerEnabled;
  }

  @Override
  public @NotNull ConnectionMode getConnectionMode() {
    return myConnectionMode;
  }

  @Override
  public void setConnectionMode(@NotNull ConnectionMode connectionMode) {
    myConnectionMode = connectionMode;
  }

  @Override
  public @NotNull String getCustomScript() {
    return myCustomScript;
  }

  @Override
  public void setCustomScript(@NotNull String customScript) {
    myCustomScript = customScript;
  }

  @Override
  public @NotNull String getDebuggerWorkingDir() {
    return myDebuggerWorkingDir;
  }

  @Override
  public void setDebuggerWorkingDir(@NotNull String debuggerWorkingDir) {
    myDebuggerWorkingDir = debuggerWorkingDir;
  }

  @Override
  public @NotNull Map<String, String> getDebuggerEnvVars() {
    // Returns the stored map itself, so a caller's changes alter this configuration directly.
    return myDebuggerEnvVars;
  }

  @Override
  public void setDebuggerEnvVars(@NotNull Map<String, String> debuggerEnvVars) {
    // Copies the argument, so later changes to the caller's map do not reach this configuration.
    myDebuggerEnvVars = new LinkedHashMap<>(debuggerEnvVars);
  }

  @Override
  public boolean isDebuggerEnvPassParent() {
    return myDebuggerEnvPassParent;
  }

  @Override
  public void setDebuggerEnvPassParent(boolean passParent) {
    myDebuggerEnvPassParent = passParent;
  }

  @Override
  public @Nullable String getEnvironmentFile() {
    return myEnvironmentFile;
  }

  @Override
  public void setEnvironmentFile(@Nullable String environmentFile) {
    myEnvironmentFile = environmentFile;
  }

  @Override
  public @NotNull DebuggerData getDebuggerData() {
    // Returns the stored object and the setter keeps the given reference, so both sides share one
    // DebuggerData.
    return myDebuggerData;
  }

  @Override
  public void setDebuggerData(@NotNull DebuggerData debuggerData) {
    myDebuggerData = debuggerData;
  }

  @Override
  public boolean isResetBeforeLoad() {
    return myResetBeforeLoad;
  }

  @Override
  public void setResetBeforeLoad(boolean resetBeforeLoad) {
    myResetBeforeLoad = resetBeforeLoad;
  }

  @Override
  public boolean isResetAfterLoad() {
    return myResetAfterLoad;
  }

  @Override
  public void setResetAfterLoad(boolean resetAfterLoad) {
    myResetAfterLoad = resetAfterLoad;
  }

  /** A debug session on this target gets the MCU reset action when a reset command is set. */
  @Override
  public void collectAdditionalActions(@NotNull CommandLineState state,
                                       @NotNull ProcessHandler processHandler,
                                       @NotNull ExecutionConsole console,
                                       @NotNull List<? super AnAction> actions) {
    // Whitespace around the command is dropped, and a command of only spaces adds no action; "
    // monitor reset " becomes "monitor reset".
    String command = resetCommand.trim();
    if (command.isEmpty()) return;
    // The supplier runs each time it is called rather than once here, so it finds the debug
    // session currently attached to this console.
    actions.add(new McuResetAction(() -> {
      XDebugSession debugSession = XDebuggerManager.getInstance(getProject()).getDebugSession(console);
      // Yields null when no session is bound to the console; otherwise the cast expects a
      // CidrDebugProcess and throws ClassCastException for any other process type.
      return debugSession == null ? null : (CidrDebugProcess)debugSession.getDebugProcess();
    }, command));
  }
}
