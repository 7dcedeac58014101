package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SLRUMap;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.system.HostData;
import com.jetbrains.cidr.system.RemoteUtil;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WSL extends CPPToolSetWithHome {
  @NlsSafe
  public static final String DEFAULT_CMAKE_PATH = "/usr/bin/cmake";
  @NlsSafe
  public static final String DEFAULT_GDB_PATH = "/usr/bin/gdb";

  public static final Logger LOG = Logger.getInstance(WSL.class);

  @Nullable
  private final WSLDistribution myWslDistribution;

  /**
   * Per-instance cache from a WSL path to its symlink-resolved form. Shared by all threads calling
   * resolveSymlink, so every access must hold the map's own monitor.
   */
  @NotNull
  private final SLRUMap<@NotNull String, @NotNull String> mySymlinkCache = new SLRUMap<>(10_000, 10_000);

  private static final int RESOLVE_SYMLINK_TIMEOUT = 5000;

  public WSL(@NotNull File file) {
    super(Kind.WSL, file);
    myWslDistribution = WSLCidrUtil.getDistributionByExecutionPath(file.getPath());
    if (myWslDistribution != null) init(myWslDistribution);
  }

  private static void init(@NotNull WSLDistribution dist) {
    Application application = ApplicationManager.getApplication();
    // Waiting on the dispatch thread would freeze the UI, so there construction proceeds even if
    // the distribution is not yet initialised.
    if (!application.isDispatchThread() && !WSLInitActivity.isInitialized(dist)) {
      WSLInitActivity.waitForInitialisation(dist);
    }
  }

  @Nullable
  public String getId() {
    return myWslDistribution != null ? myWslDistribution.getId() : null;
  }

  @Override
  public @Nullable String readVersion() {
    return myWslDistribution != null ? myWslDistribution.readReleaseInfo() : null;
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    final String version = readVersion();
    return version == null ? null : ToolVersion.parse(version, CPPToolchainsUtil.VERSION_PATTERN);
  }

  @Override
  public String checkVersion(@NotNull String version) {
    // No version is rejected; null means no error.
    return null;
  }

  public static List<File> getDistributionFiles() {
    return Collections.unmodifiableList(ContainerUtil.map(WSLCidrUtil.getAvailableDistributions(), dist -> dist.getExecutablePath().toFile()));
  }

  @Override
  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return CidrFileSeparators.UNIX;
  }

  @Override
  public @NotNull File getGDBPath() {
    return new File(DEFAULT_GDB_PATH);
  }

  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    // Only a custom GDB is offered, found at DEFAULT_GDB_PATH inside the distribution.
    return debuggerKind == CPPDebugger.Kind.CUSTOM_GDB;
  }

  @Contract("_,null -> null; _,!null -> !null")
  public String toLocalPath(@Nullable File localBaseDir, @Nullable String absoluteOrRelativeEnvPath) {
    if (absoluteOrRelativeEnvPath == null) return null;

    String localPath = absoluteOrRelativeEnvPath;
    // A relative env path is joined to the base directory with '/', giving a Unix-style path. With
    // no base directory the relative path is canonicalised as it stands.
    if (!FileUtil.isUnixAbsolutePath(absoluteOrRelativeEnvPath) && localBaseDir != null) {
      // TODO: normalize both paths to avoid double '/' symbol?
      localPath = localBaseDir.getPath() + "/" + absoluteOrRelativeEnvPath;
    }

    String canonicalPath = FileUtil.toCanonicalPath(localPath);

    if (myWslDistribution == null) return canonicalPath;

    // Only Unix-absolute paths can be mapped to a Windows path; if the distribution cannot map it,
    // the canonical WSL path is returned unchanged.
    if (FileUtil.isUnixAbsolutePath(canonicalPath)) {
      String windowsPath = myWslDistribution.getWindowsPath(canonicalPath);
      if (windowsPath != null) return windowsPath;
    }

    return canonicalPath;
  }

  @Contract("null -> null; !null -> !null")
  public String toEnvPath(@Nullable String localPath) {
    if (localPath == null) return null;

    // Falls back to the input when there is no distribution or no WSL mapping, so the result is
    // never null for non-null input.
    String path = myWslDistribution != null ? myWslDistribution.getWslPath(localPath) : null;
    return FileUtil.toSystemIndependentName(path != null ? path : localPath);
  }

  @NotNull
  String resolveSymlink(@NotNull String path) {
    if (myWslDistribution == null) return path;
    return resolveSymlink(path, myWslDistribution, mySymlinkCache);
  }

  private static @NotNull String resolveSymlink(@NotNull String path,
                                                @NotNull WSLDistribution distribution,
                                                @NotNull SLRUMap<@NotNull String, @NotNull String> cache) {
    String result;
    // The map is locked only around get and put, not around the resolve call, so two threads may
    // resolve the same path at once; the later put simply overwrites with the same kind of value.
    synchronized (cache) {
      result = cache.get(path);
    }
    if (result == null) {
      // This runs a command inside the distribution and may block for up to
      // RESOLVE_SYMLINK_TIMEOUT milliseconds, which is why it is kept outside the lock.
      String resolved = distribution.resolveSymlink(path, RESOLVE_SYMLINK_TIMEOUT);
      synchronized (cache) {
        cache.put(path, resolved);
      }
      return resolved;
    }

    return result;
  }

  public boolean isAbsolutePath(@NotNull String wslOrWindowsPath) {
    return FileUtil.isAbsolutePlatformIndependent(wslOrWindowsPath);
  }

  /**
   * @param toolSetPath must be path in WSL context, e.g. /usr/bin/g++, and the corresponding Windows path must be visible for ProjectManager as Project/Toolchain location
   * @param credentials credentials for SSH connection to WSL distribution, in particular it refers to appropriate localhost port from Windows side
   * @return {@link CidrToolsUtil.StatusCode#OK} iff {@code toolSetPath} is valid and successful SSH connection to WSL distribution was
   *                                            established by {@code credentials}; otherwise {@link CidrToolsUtil.StatusCode#ERROR}
   *                                            whereas {@link CidrToolsUtil.Status#details} contains details for problem reason
   *
   * TODO: revisit API
   */
  public static @NotNull CidrToolsUtil.Status verifyConnectionAndSelectedDistribution(@Nullable String toolSetPath,
                                                                                      @Nullable RemoteCredentials credentials) {
    CidrToolsUtil.Status connectionStatus = RemoteUtil.verifyConnection(credentials);
    if (connectionStatus.code == CidrToolsUtil.StatusCode.ERROR) return connectionStatus;

    // Any status other than ERROR is expected to be OK here, and a successful connection check
    // implies credentials were given.
    assert connectionStatus.code == CidrToolsUtil.StatusCode.OK && credentials != null;

    if (toolSetPath == null) {
      return CidrToolsUtil.Status.error(ToolchainsBundle.message("wsl.status.missing.distribution"));
    }

    WSLDistribution wslDistribution = WSLCidrUtil.getDistributionByExecutionPath(toolSetPath);
    if (wslDistribution == null) {
      return CidrToolsUtil.Status.error(ToolchainsBundle.message("wsl.status.missing.distribution"));
    }

    String tempFile = null;
    try {
      // The temp file is created over the SSH connection; seeing it from the Windows side proves
      // the credentials reach the same distribution as toolSetPath.
      String wslTempFilePath = RemoteUtil.mktemp(credentials, OSType.LINUX);
      tempFile = wslDistribution.getWindowsPath(wslTempFilePath);
      LOG.debug("wsl2win: " + wslTempFilePath + " -> " + tempFile);
      // If the file is not visible, the SSH target is some other host or distribution than the one
      // selected.
      if (!FileUtil.exists(tempFile)) {
        return CidrToolsUtil.Status.error(ToolchainsBundle.message("wsl.status.invalid.credentials",
                                                                   wslDistribution.getPresentableName()));
      }

      // Returns the OK status from the connection check; the finally block still removes the temp
      // file.
      return connectionStatus;
    }
    catch (ExecutionException e) {
      LOG.error("Cannot create temp file", e);
      return CidrToolsUtil.Status.error(ToolchainsBundle.message("wsl.status.execution.error"));
    }
    finally {
      // The file is deleted through its Windows path, so it is removed only if the path mapping
      // succeeded.
      if (tempFile != null) {
        FileUtil.delete(new File(tempFile));
      }
    }
  }

  /**
   * Initializes fresh toolchain only with WSL environment, which was correctly configured for IntelliJ IDEA tests.
   * In case of success all necessary properties of {@code testToolchain} are defined and it should be added to the actual Toolchains List
   * <p>
   * Distribution is taken as a substitution for a real WSL distribution chosen in the GUI.
   * Remote port is taken as a substitution of the port typed into the GUI port text field.
   *
   * @throws RuntimeException if the requested WSL distribution cannot be found or no connection to it can be established
   */
  public static void initWSLToolchain(@NotNull CPPToolchains.Toolchain testToolchain,
                                      @NotNull String username,
                                      @NotNull String password) {

    // With no distributions the method logs an assertion failure and returns, leaving the
    // toolchain untouched.
    if (!LOG.assertTrue(WSLCidrUtil.hasAvailableDistributions())) return;

    final String distIdProp = System.getProperty("cpp.test.wsl.name");
    WSLDistribution wslDistribution;
    if (distIdProp != null) {
      wslDistribution = WSLCidrUtil.getDistributionByMsId(distIdProp);
      if (wslDistribution == null) {
        throw new RuntimeException("WSL: cannot find distribution by name (msId): " + distIdProp);
      }
    } else {
      // Without the property, the first available distribution is used; the list is non-empty
      // because of the check above.
      wslDistribution = WSLCidrUtil.getAvailableDistributions().get(0);
    }
    String execPath = wslDistribution.getExecutablePath().toString();

    WSLInitActivity.tryInit(wslDistribution);

    final RemoteCredentialsHolder credentials = new RemoteCredentialsHolder();
    credentials.setUserName(username);
    credentials.setPassword(password);
    credentials.setHost("localhost");

    // at least take default SSH server configuration port
    credentials.setLiteralPort(System.getProperty("cpp.test.wsl.port", "22"));
    int mustLeft = 3;
    // Up to 3 attempts in all; the loop ends early on the first successful check. mustLeft reaches
    // 0 only when all three attempts failed.
    for (; mustLeft > 0 && !RemoteUtil.checkConnection(credentials); --mustLeft) {
    }
    // The counter is tested before each attempt, so mustLeft is 0 here only when every attempt
    // failed.
    if (mustLeft <= 0) {
      String message = "WSL: cannot establish connection to " +
                       wslDistribution.getPresentableName() +
                       "\n\thost = " + credentials.getHost() +
                       "\n\tport = " + credentials.getPort() +
                       "\n\tusername = " + credentials.getUserName() +
                       "\n\tpassword = ****" +
                       "\n\texecPath = " + execPath;
      throw new RuntimeException(message);
    }

    // actual local part

    testToolchain.setToolSetKind(CPPToolSet.Kind.WSL);
    testToolchain.setToolSetPath(execPath);
    // TODO check the path is valid on this distribution
    testToolchain.setCustomCMakePath(System.getProperty("cpp.test.wsl.cmake", DEFAULT_CMAKE_PATH));

    // a fixed host name is used - cannot use credentials/getHost as it is always localhost
    HostData hostData = HostData.storeHostData("HostName", credentials);
    testToolchain.setHostData(hostData);
  }
}
