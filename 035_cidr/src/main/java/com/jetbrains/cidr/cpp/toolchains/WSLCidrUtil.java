/*
 * Lists the WSL distributions on Windows, ordered and wrapped for CIDR use, and offers lookups
 * that rebuild that list on every call. The list puts the distribution with id "UBUNTU" first and
 * sorts the rest by id. Legacy distributions are dropped, and each remaining one is wrapped so
 * that a path already under its host root passes through unchanged. The output of the Windows
 * `ver` command is fetched at most once and then reused. WSLHost presents a distribution as a
 * Linux RemoteHost, whose path mapper converts paths through a WSL object.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WSLDistributionLegacy;
import com.intellij.execution.wsl.WSLDistributionWithRoot;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNullableLazyValue;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.system.EmptyPathMapper;
import com.jetbrains.cidr.system.RemoteHost;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WSLCidrUtil {
  /**
   * The value is computed on the first getValue call. It is null off Windows, on a timeout, on a
   * non-zero exit code or on an ExecutionException. Any other throwable is logged as an error and
   * rethrown.
   */
  private static final AtomicNullableLazyValue<String> WINDOWS_BUILD_AND_VERSION =
    AtomicNullableLazyValue.createValue(() -> {
      if (!SystemInfo.isWindows) return null;

      GeneralCommandLine cmd = new GeneralCommandLine(ExecUtil.getWindowsShellName(), "/c", "ver");

      try {
        // The 3000 ms limit keeps a hung shell from blocking the caller indefinitely.
        ProcessOutput result = ExecUtil.execAndGetOutput(cmd, 3000);
        if (result.isTimeout() || result.getExitCode() != 0) {
          WSL.LOG.warn("Error while executing `ver` command: " + result.getExitCode());
          return null;
        }
        return result.getStdout().trim();
      }
      catch (ExecutionException ex) {
        WSL.LOG.warn("Error while executing `ver` command", ex);
        return null;
      }
      catch (Throwable ex) {
        WSL.LOG.error("Executing `ver` command has failed", ex);
        throw ex;
      }
    });

  /**
   * @see WSLUtil#getAvailableDistributions()
   */
  @NotNull
  public static List<WSLDistribution> getAvailableDistributions() {
    List<WSLDistribution> distributions = new ArrayList<>(WSLUtil.getAvailableDistributions());
    final String defaultDistId = "UBUNTU";
    // Any distribution with id "UBUNTU" sorts ahead of the rest, which follow in natural id order.
    // For example, ids DEBIAN, UBUNTU, ALPINE come out as UBUNTU, ALPINE, DEBIAN.
    distributions.sort((d1, d2) -> {
      String id1 = d1.getId();
      String id2 = d2.getId();
      if (id1.equals(defaultDistId)) {
        return -1;
      }
      if (id2.equals(defaultDistId)) {
        return 1;
      }
      return id1.compareTo(id2);
    });
    List<WSLDistribution> result = new ArrayList<>(distributions.size());
    for (WSLDistribution distribution : distributions) {
      // Legacy distributions are filtered out after sorting, so the result can hold fewer entries
      // than WSLUtil reports.
      if (distribution instanceof WSLDistributionLegacy) continue;

      result.add(new WSLDistributionWithRoot(distribution) {
        @Override
        public @Nullable String getWindowsPath(@NotNull String wslPath) {
          // A path strictly below the host root is returned as is instead of being converted a
          // second time. The root itself is not strictly below itself, so it goes to the
          // superclass.
          if (myWslRootInHost != null && FileUtil.isAncestor(myWslRootInHost, wslPath, true)) return wslPath;
          return super.getWindowsPath(wslPath);
        }
      });
    }
    // Each call builds and returns a fresh read-only list.
    return Collections.unmodifiableList(result);
  }

  public static boolean hasAvailableDistributions() {
    return getAvailableDistributions().size() > 0;
  }

  @Nullable
  public static WSLDistribution getDistributionByExecutionPath(@NotNull String exePath) {
    if (exePath.isEmpty()) return null;

    // Compares against the string form of each executable path. The first match in the sorted
    // order wins, and null means no match.
    return ContainerUtil.find(getAvailableDistributions(), d -> exePath.equals(d.getExecutablePath().toString()));
  }

  @Nullable
  public static WSLDistribution getDistributionByMsId(@NotNull String name) {
    if (name.isEmpty()) return null;

    return ContainerUtil.find(getAvailableDistributions(), d -> name.equals(d.getMsId()));
  }

  @Nullable
  static String getWindowsBuildAndVersion() {
    return WINDOWS_BUILD_AND_VERSION.getValue();
  }

  /**
   * Path mapper that is never reported as empty. Conversion in both directions is delegated to the
   * WSL instance it was built with.
   */
  private static final class WSLPathMapper extends EmptyPathMapper {
    @NotNull
    private final WSL myWSL;

    private WSLPathMapper(@NotNull WSL wsl) {
      myWSL = wsl;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public @NotNull String convertToLocal(@NotNull String remotePath) {
      //noinspection ConstantConditions
      return myWSL.toLocalPath(null, remotePath);
    }

    @Override
    public @NotNull String convertToRemote(@NotNull String localPath) {
      //noinspection ConstantConditions
      return myWSL.toEnvPath(localPath);
    }
  }

  /**
   * Remote host of OS type LINUX, backed by a WSL distribution. Temporary files are created on the
   * local Windows file system, and incoming paths are converted to local form.
   */
  public static class WSLHost extends RemoteHost {
    @NotNull private final WSL myWSL;
    public WSLHost(@Nullable String hostId, @NotNull SshConfig sshConfig, @NotNull WSL wsl,
                   @Nullable Project project) {
      super(hostId, sshConfig, OSType.LINUX, new WSLPathMapper(wsl), project);
      myWSL = wsl;
    }

    @Override
    public @NotNull Path getTempDirectory() {
      return Paths.get(FileUtil.getTempDirectory());
    }

    @Override
    public @NotNull Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
      return FileUtil.createTempDirectory(prefix, suffix).toPath();
    }

    @Override
    public @NotNull Path getPath(String first, String... more) {
      // Converts each segment separately before joining them, so every part passed in is treated
      // as a remote path.
      String[] others = new String[more.length];
      for (int i = 0; i < more.length; i++) {
        others[i] = getPathMapper().convertToLocal(more[i]);
      }
      return Paths.get(getPathMapper().convertToLocal(first), others);
    }

    @Override
    public @NotNull File resolvePath(@NotNull Path remoteFile) {
      // A Path argument is taken as remote and mapped to local form, while the File overload below
      // assumes its argument is already local.
      return new File(getPathMapper().convertToLocal(remoteFile.toString()));
    }

    @Override
    public @NotNull File resolvePath(@NotNull File localFile) {
      return localFile;
    }

    @Override
    public @NotNull List<File> resolveAndCache(@NotNull List<String> paths) {
      return ContainerUtil.map(paths, (Function<String, File>)path -> new File(getPathMapper().convertToLocal(path)));
    }

    @Override
    public void installDependencies() {
    }

    @Override
    public @NotNull String toCanonicalPath(@NotNull String filePath, boolean resolveSymlink) {
      // The path is converted to its WSL form only to decide which resolver applies.
      @NonNls String envFilePath = myWSL.toEnvPath(filePath);

      // paths outside the Windows mounts are resolved inside WSL itself
      if (!envFilePath.startsWith("/mnt/") && resolveSymlink) {
        String resolvedPath = myWSL.resolveSymlink(envFilePath);
        // The resolved path comes back in WSL form, so it is mapped back to local form.
        return myWSL.toLocalPath(null, resolvedPath);
      }

      // Paths under /mnt/, and any path when symlinks are not resolved, are canonicalized on the
      // Windows side from the original filePath.
      return FileUtil.toCanonicalPath(filePath, resolveSymlink);
    }
  }
}
