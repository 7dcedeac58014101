/*
 * Maps Windows Subsystem for Linux distributions into the toolchain layer: it lists installed
 * distributions, wraps each non-legacy one so that it knows where its root filesystem sits on the
 * Windows side, and provides a host that runs commands inside a distribution. The list comes from
 * WslDistributionManager and is filtered and wrapped, so that path translation in both directions
 * tries the host-side rootfs before the base class rules. WSLHost converts paths through its WSL
 * object and rewrites each command line through the distribution before it builds a process
 * handler. The rootfs lookup table is read from the Lxss registry branch on first use and shared
 * by every wrapped distribution.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.wsl.WSLCommandLineOptions;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WSLDistributionLegacy;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.execution.wsl.WslDistributionManager;
import com.intellij.openapi.application.Experiments;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.WindowsRegistryUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.system.CidrProcessBuilder;
import com.jetbrains.cidr.system.LocalHost;
import com.jetbrains.cidr.system.RemoteUtil;
import com.jetbrains.cidr.system.SystemUtil;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WSLCidrUtil {

  @NotNull
  public static List<WSLDistribution> getAvailableDistributions() {
    List<WSLDistribution> distributions = getInstalledDistributions();
    List<WSLDistribution> result = new ArrayList<>(distributions.size());
    for (WSLDistribution distribution : distributions) {
      if (distribution instanceof WSLDistributionLegacy) {
        continue;
      }
      result.add(patchDistribution(distribution));
    }
    return Collections.unmodifiableList(result);
  }

  @NotNull
  private static WSLDistributionWithRootInternal patchDistribution(@NotNull WSLDistribution distribution) {
    return new WSLDistributionWithRootInternal(distribution) {
      @Override
      public @Nullable String getWindowsPath(@NotNull String wslPath) {
        // paths already inside the host-side rootfs are returned unchanged
        if (myWslRootInHost != null && FileUtil.isAncestor(myWslRootInHost, wslPath, true)) {
          return wslPath;
        }
        return super.getWindowsPath(wslPath);
      }
    };
  }

  /**
   * Counts installed distributions before the legacy filter, so it can return true while
   * getAvailableDistributions returns an empty list.
   */
  public static boolean hasAvailableDistributions() {
    return !getInstalledDistributions().isEmpty();
  }

  @SuppressWarnings("RedundantCast")
  @NotNull
  private static List<WSLDistribution> getInstalledDistributions() {
    List<WSLDistribution> list = SystemUtil.executeOrRunTask(()->WslDistributionManager.getInstance().getInstalledDistributions());
    return list;
  }

  @Nullable
  public static WSLDistribution getDistributionByExecutionPath(@NotNull String exePath) {
    if (exePath.isEmpty()) {
      return null;
    }
    WSLDistribution result = ContainerUtil
      .find(WSLUtil.getAvailableDistributions(), d -> {
          final Path path = d.getExecutablePath();
          return path != null && exePath.equals(path.toString());
        }
      );
    return result == null ? null : patchDistribution(result);
  }

  @Nullable
  public static WSLDistribution getDistributionByMsId(@NotNull String name) {
    if (name.isEmpty()) {
      return null;
    }
    return ContainerUtil.find(getAvailableDistributions(), d -> name.equals(d.getMsId()));
  }

  public static boolean exists(@NotNull Path path) {
    return path.toFile().exists();
  }

  public static boolean delete(@NotNull Path path) {
    return path.toFile().delete();
  }

  /**
   * Runs on the local machine but reports itself as remote with a Linux OS type. Every path passes
   * through myWSL: convertToRemote gives the distribution-side form and convertToLocal the
   * Windows-side form.
   */
  public static class WSLHost extends LocalHost {
    @NotNull private final WSL myWSL;

    public WSLHost(@NotNull WSL wsl) {
      myWSL = wsl;
    }

    @NotNull private GeneralCommandLine patchCommandLine(@NotNull WSLDistribution dist,
                                                         @NotNull final GeneralCommandLine cl,
                                                         boolean isElevated) throws ExecutionException {
      if (cl instanceof PtyCommandLine) {
        //noinspection ConstantConditions
        ((PtyCommandLine)cl).withInitialColumns(2500);
      }

      // The executable and the working directory are turned into distribution paths before
      // dist.patchCommandLine wraps the command. A null working directory stays null and is passed
      // on as null.
      final String exe = cl.getExePath();
      cl.setExePath(convertToRemote(exe));

      final File wd = cl.getWorkDirectory();
      final String wdPath = wd == null ? null : convertToRemote(wd.getPath());

      // sudo follows the elevated flag, and the sleep timeout is read from the
      // clion.wsl.sleep.timeout registry key on every call.
      final WSLCommandLineOptions options =
        new WSLCommandLineOptions()
          .setSudo(isElevated)
          .setRemoteWorkingDirectory(wdPath)
          .setSleepTimeoutSec(Registry.doubleValue("clion.wsl.sleep.timeout"));
      return dist.patchCommandLine(cl, null, options);
    }

    @Override
    public boolean isRemote() {
      return true;
    }

    @Override
    @NotNull
    public OSType getOSType() {
      return OSType.LINUX;
    }

    @NotNull
    public String convertToLocal(@NotNull String remotePath) {
      return myWSL.toLocalPath(null, remotePath);
    }

    @NotNull
    public String convertToRemote(@NotNull String localPath) {
      return myWSL.toEnvPath(localPath);
    }

    @NotNull
    public NamedPipe openNamedPipe() throws ExecutionException {
      return RemoteUtil.openPipe(this);
    }

    @Override
    @NotNull
    public CidrProcessBuilder createProcessBuilder() {
      // The distribution is fetched once, when the builder is created. A missing distribution does
      // not fail here; each build call then throws an ExecutionException that names the configured
      // distribution.
      final WSLDistribution distribution = myWSL.getWslDistribution();
      return new CidrProcessBuilder() {
        @NotNull
        protected BaseProcessHandler<?> build(@NotNull GeneralCommandLine cl, @NotNull Parameters params) throws ExecutionException {
          if (distribution == null) {
            throw new ExecutionException(ToolchainsBundle.message("wsl.toolchain.not.found", myWSL.getWslDistributionName()));
          }
          cl = patchCommandLine(distribution, cl, params.isElevated());
          OSProcessHandler h;
          // Colored output takes precedence over captured output; the plain handler is used only
          // when neither is requested.
          if (params.isColored()) {
            h = new ParameterizedColoredProcessHandler(cl, params);
          }
          else if (params.isCapturedOutput()) {
            h = new ParameterizedCapturingProcessHandler(cl, params);
          }
          else {
            h = new ParameterizedOSProcessHandler(cl, params);
          }
          // The PTY flag from params is recorded on the handler whichever handler type was chosen.
          CidrToolsUtil.setHasPty(h, params.isPty());
          return h;
        }
      };
    }

    public void killProcessTree(@NotNull BaseProcessHandler handler) {
      OSProcessUtil.killProcessTree(handler.getProcess());
    }

    public int sendSignal(int pid, @NotNull String signalName) {
      return SystemUtil.sendUnixSignal(this, pid, signalName);
    }

    @NotNull
    @Override
    public Path getTempDirectory() {
      return Paths.get(FileUtil.getTempDirectory());
    }

    @NotNull
    public Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
      return FileUtil.createTempDirectory(prefix, suffix).toPath();
    }

    @Override
    public @NotNull Path getPath(String first, String... more) {
      // Each segment is converted to its local form on its own before the segments are joined, so
      // separators and the mount prefix are handled per segment.
      String[] others = new String[more.length];
      for (int i = 0; i < more.length; i++) {
        others[i] = convertToLocal(more[i]);
      }
      return Paths.get(convertToLocal(first), others);
    }

    @NotNull
    public File resolvePath(@NotNull Path remoteFile) {
      return new File(convertToLocal(remoteFile.toString()));
    }

    /**
     * A File is already a local path, so it is returned without conversion.
     */
    @NotNull
    public File resolvePath(@NotNull File localFile) {
      return localFile;
    }

    @Override
    @NotNull
    public List<String> resolveAndCache(@NotNull List<String> paths) {
      // Maps each path through convertToLocal; despite the method name, nothing is stored here.
      return ContainerUtil.map(paths, path -> convertToLocal(path));
    }

    @NotNull
    @Override
    public String toCanonicalPath(@NotNull String filePath, boolean resolveSymlink) {
      @NonNls String envFilePath = myWSL.toEnvPath(filePath);
      // Paths under /mnt/ and calls that do not ask for symlink resolution are canonicalised on
      // the Windows side from the original path. Any other path is resolved inside the
      // distribution and then mapped back to a local path.
      if (!envFilePath.startsWith("/mnt/") && resolveSymlink) {
        String resolvedPath = myWSL.resolveSymlink(envFilePath);
        return myWSL.toLocalPath(null, resolvedPath);
      }
      return FileUtil.toCanonicalPath(filePath, resolveSymlink);
    }
  }

  public static class WSLDistributionWithRootInternal extends WSLDistribution {
    /**
     * Maps each Lxss subkey's DistributionName to its BasePath with \rootfs appended; subkeys
     * without a BasePath are skipped. The value is computed atomically once and is then read by
     * every constructor call.
     */
    private static final NotNullLazyValue<Map<String, String>> DISTRIBUTION_TO_ROOTFS = NotNullLazyValue.atomicLazy(() -> {
      final Map<String, String> result = new HashMap<>();
      final String lxss = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Lxss";
      final List<String> distributions = WindowsRegistryUtil.readRegistryBranch(lxss);
      WSLUtil.LOG.debug("Processing Lxss registry: " + distributions.size());
      for (String distribution : distributions) {
        final String name = WindowsRegistryUtil.readRegistryValue(lxss + '\\' + distribution, "DistributionName");
        final String path = WindowsRegistryUtil.readRegistryValue(lxss + '\\' + distribution, "BasePath");
        WSLUtil.LOG.debug(name + ": " + path);
        if (path != null) {
          result.put(name, path + "\\rootfs");
        }
      }
      return Collections.unmodifiableMap(result);
    });
    /**
     * Windows-side directory that holds the distribution's root filesystem, or null when no
     * candidate directory exists.
     */
    @Nullable protected final String myWslRootInHost;

    private WSLDistributionWithRootInternal(@NotNull WSLDistribution wslDistribution) {
      super(wslDistribution);
      // Chooses the root as follows: the registry rootfs comes first; when the wsl.p9.support
      // experiment is on and either wsl.prefer.p9.support is on or the registry path is not a
      // directory, an existing UNC root replaces it. A final candidate that does not exist is
      // logged and cleared to null.
      File uncRoot = getUNCRoot();
      String wslRootInHost = DISTRIBUTION_TO_ROOTFS.getValue().get(wslDistribution.getMsId());
      boolean isDirectory = wslRootInHost != null && new File(wslRootInHost).isDirectory();
      boolean checkP9root = Experiments.getInstance().isFeatureEnabled("wsl.prefer.p9.support") || !isDirectory;
      if (Experiments.getInstance().isFeatureEnabled("wsl.p9.support") && checkP9root) {
        String p9root = FileUtil.toSystemDependentName(uncRoot.getPath());
        if (FileUtil.exists(p9root)) wslRootInHost = p9root;
      }
      if (!FileUtil.exists(wslRootInHost)) {
        WSLUtil.LOG.warn("WSL rootfs doesn't exist: " + wslRootInHost);
        wslRootInHost = null;
      }
      myWslRootInHost = wslRootInHost;
    }

    @Override
    public @Nullable String getWslPath(@NotNull String windowsPath) {
      final String canonicalPath = FileUtil.toCanonicalPath(windowsPath);
      if (myWslRootInHost != null && FileUtil.isAncestor(myWslRootInHost, canonicalPath, true)) {
        return FileUtil.toSystemIndependentName(canonicalPath.substring(myWslRootInHost.length()));
      }
      return super.getWslPath(canonicalPath);
    }

    @Override
    public @Nullable String getWindowsPath(@NotNull String wslPath) {
      final String s = WSLUtil.getWindowsPath(wslPath, getMntRoot());
      if (s != null) return s;
      if (myWslRootInHost == null) return null;
      return FileUtil.toSystemDependentName(myWslRootInHost + FileUtil.toCanonicalPath(wslPath));
    }
  }
}
