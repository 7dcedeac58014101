/*
 * Models C/C++ toolchains: each CPPToolSet carries a Kind that fixes its display name, icon,
 * download page, default executable extension, whether it needs a home path and on which OS it is
 * offered. Subclasses supply version reading, debugger support, file separators and the PATH
 * separator. The base class uses that separator to add entries to PATH on a command line and to
 * build environment maps that merge path-type variables. Environment dumps are parsed by a reader
 * picked from the IDE's own OS and passed, together with the dump, to an application-level caching
 * service. VersionInfo orders detected installations so the preferred one sorts first.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.Cancellation;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper;
import com.jetbrains.cidr.execution.Installer;
import com.jetbrains.cidr.execution.TrivialInstaller;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.RemoteUtil;
import com.jetbrains.cidr.toolchains.PathEnvVariableCombiningMap;
import com.jetbrains.cidr.toolchains.PathPolicy;
import com.jetbrains.cidr.toolchains.PathSeparator;

import icons.ClionToolchainsIcons;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Base of every toolchain; the kind is set once in the constructor and drives getName, toString
 * and all the isXxx checks.
 */
public abstract class CPPToolSet {
  @NotNull protected final Kind myKind;

  public CPPToolSet(@NotNull Kind kind) {
    myKind = kind;
  }

  /**
   * Every constant overrides getDisplayName and getDefaultExecutableExtension; MINGW, CYGWIN, MSVC
   * and SYSTEM_WINDOWS_TOOLSET keep the default isSupportedOn and so are offered only on Windows.
   */
  public enum Kind {
    MINGW("https://jb.gg/clion-mingw", ClionToolchainsIcons.MinGW) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("mingw");
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return ".exe";
      }
    },
    CYGWIN("https://jb.gg/clion-cygwin", ClionToolchainsIcons.Cygwin) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("cygwin");
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return "";
      }
    },
    MSVC("https://jb.gg/clion-msvs", ClionToolchainsIcons.MSVC) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("msvc");
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return ".exe";
      }
    },
    WSL("https://jb.gg/clion-wsl", AllIcons.RunConfigurations.Wsl) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("wsl");
      }

      @Override
      public boolean isSupportedOn(@NotNull OS os) {
        if (!ToolchainsCustomizer.getInstance().isAvailable(this)) return false;
        // Two separate conditions: the OS argument must be Windows and the running system must be
        // Windows 10 or newer.
        return os == OS.Windows && SystemInfo.isWin10OrNewer;
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return "";
      }
    },
    SYSTEM_UNIX_TOOLSET(null, AllIcons.Nodes.Console) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("system");
      }

      @Override
      public boolean requiresHomePath() {
        return false;
      }

      @Override
      public boolean isSupportedOn(@NotNull OS os) {
        if (!ToolchainsCustomizer.getInstance().isAvailable(this)) return false;
        // Any OS other than Windows qualifies, so Linux and macOS both map to this kind.
        return os != OS.Windows;
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return "";
      }
    },
    SYSTEM_WINDOWS_TOOLSET(null, AllIcons.Nodes.Console) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("system");
      }

      @Override
      public boolean requiresHomePath() {
        return false;
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return ".exe";
      }
    },
    SSH(null, ClionToolchainsIcons.RemoteToolSet) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("remote.host");
      }

      @Override
      public boolean requiresHomePath() {
        return false;
      }

      @Override
      public boolean isSupportedOn(@NotNull OS os) {
        if (!ToolchainsCustomizer.getInstance().isAvailable(this)) return false;
        // The OS argument plays no part; only the customizer and full remote mode decide.
        return RemoteUtil.isFullRemoteModeAvailable();
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return "";
      }
    },
    /**
     * The icon is looked up while the enum class initializes, so the lookup runs in a
     * non-cancellable section to keep a cancellation from breaking class initialization.
     */
    DOCKER(null, Cancellation.forceNonCancellableSectionInClassInitializer(() -> DockerHelper.getDockerIcon())) {
      @Override
      public @NotNull String getDisplayName() {
        return ToolchainsBundle.message("docker");
      }

      @Override
      public boolean requiresHomePath() {
        return false;
      }

      @Override
      public boolean isSupportedOn(@NotNull OS os) {
        if (!ToolchainsCustomizer.getInstance().isAvailable(this)) return false;
        // As with SSH, the OS argument is ignored and only Docker availability counts after the
        // customizer check.
        return DockerHelper.isDockerAvailable();
      }

      @Override
      public @NotNull String getDefaultExecutableExtension() {
        return "";
      }
    };

    /**
     * Null for SYSTEM_UNIX_TOOLSET, SYSTEM_WINDOWS_TOOLSET, SSH and DOCKER, which have no download
     * page.
     */
    private final @Nullable String myDownloadPage;
    private final @NotNull Icon myIcon;

    Kind(@Nullable String downloadPage, @NotNull Icon icon) {
      myDownloadPage = downloadPage;
      myIcon = icon;
    }

    public abstract @NotNull @Nls String getDisplayName();

    public @Nullable String getDownloadPage() {
      return myDownloadPage;
    }

    public @NotNull Icon getIcon() {
      return myIcon;
    }

    /**
     * Default for constants that do not override it; every override also checks the customizer
     * first, so a kind the customizer disables is never supported.
     */
    public boolean isSupportedOn(@NotNull OS os) {
      if (!ToolchainsCustomizer.getInstance().isAvailable(this)) return false;
      return os == OS.Windows;
    }

    public static @Unmodifiable @NotNull List<Kind> getSupportedOn(@NotNull OS os) {
      // Keeps the declaration order of the constants, e.g. on Linux with SSH and Docker
      // unavailable the result is just SYSTEM_UNIX_TOOLSET.
      return ContainerUtil.filter(Kind.values(), kind -> kind.isSupportedOn(os));
    }

    public static @NotNull Kind getDefaultSupportedOn(@NotNull OS os) {
      // Returns the first supported kind in declaration order, so on Windows MINGW wins when
      // allowed; when nothing is supported it falls back to SYSTEM_UNIX_TOOLSET even on Windows.
      return ContainerUtil.getFirstItem(getSupportedOn(os), SYSTEM_UNIX_TOOLSET);
    }

    /**
     * Overridden to false by the two system kinds, SSH and DOCKER, so only MINGW, CYGWIN, MSVC and
     * WSL need a home path.
     */
    public boolean requiresHomePath() {
      return true;
    }

    /**
     * True for WSL, SSH, Docker
     */
    public boolean isRemoteLike() {
      return this == SSH || this == WSL || this == DOCKER; // SYSTEM_WINDOWS_TOOLSET is not considered RemoteLike
    }

    public abstract @NotNull String getDefaultExecutableExtension();
  }

  /**
   * A toolset setting that can write itself into an XML element; prepareEnvironment receives a
   * list of these.
   */
  public interface Option {
    @NotNull String getValue();

    void write(@NotNull Element element);

    @NotNull String getUniqueID();
  }

  public @NotNull Kind getKind() {
    return myKind;
  }

  @NotNull
  public @Nls String getName() {
    return myKind.getDisplayName();
  }

  public abstract @Nullable String readVersion();

  public abstract @Nullable ToolVersion readToolVersion();

  public abstract @NlsSafe String checkVersion(@NotNull String version);

  public boolean isMSVC() {
    return myKind == Kind.MSVC;
  }

  public boolean isCygwin() {
    return myKind == Kind.CYGWIN;
  }

  public boolean isMinGW() {
    return myKind == Kind.MINGW;
  }

  public boolean isWSL() {
    return myKind == Kind.WSL;
  }

  public boolean isDocker() {
    return myKind == Kind.DOCKER;
  }

  public boolean isSsh() {
    return myKind == Kind.SSH;
  }

  @Deprecated(forRemoval = true)
  public boolean isRemote() {
    return isSsh();
  }

  public boolean isSystemWindows() {
    return myKind == Kind.SYSTEM_WINDOWS_TOOLSET;
  }

  public abstract @NotNull CidrFileSeparators getSupportedFileSeparators();

  public abstract @Nullable File getGDBPath();

  public abstract boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind);

  @Deprecated(forRemoval = true)
  public final @Nullable String isDebugSupportDisabled() {
    return null;
  }

  /**
   * Hook for subclasses to adjust a tool's command line before it runs; the base implementation
   * changes nothing.
   */
  public void prepareEnvironment(@NotNull GeneralCommandLine commandLine,
                                 @NotNull CidrToolEnvironment.PrepareFor prepareFor, @NotNull List<Option> toolsetOptions)
    throws ExecutionException {
  }

  /**
   * @param commandLine the command line to prepend PATH entries in
   * @param paths       the entries to put in front of PATH
   */
  public void prependPathVariable(@NotNull final GeneralCommandLine commandLine, final String @NotNull ... paths) {
    // Entries are joined with this toolset's own PATH separator from getPathSeparator.
    addToPathVariable(commandLine, getPathSeparator(), PathPolicy.PREPEND, paths);
  }

  /**
   * @param commandLine the command line to append PATH entries in
   * @param paths       the entries to add at the end of PATH
   */
  public void appendPathVariable(@NotNull final GeneralCommandLine commandLine, final String @NotNull ... paths) {
    addToPathVariable(commandLine, getPathSeparator(), PathPolicy.APPEND, paths);
  }

  /**
   * Starts from the command line's effective environment, lets the combining map merge each entry
   * into PATH under the given policy, then writes only the merged PATH into the command line's
   * explicit environment.
   */
  @ApiStatus.Internal
  public static void addToPathVariable(final @NotNull GeneralCommandLine commandLine,
                                        final @NotNull PathSeparator separator, final @NotNull PathPolicy policy,
                                        final String @NotNull ... paths) {
    final PathEnvVariableCombiningMap environment = new PathEnvVariableCombiningMap(commandLine.getEffectiveEnvironment(),
        separator.getChar(), policy);

    //Iterate in reverse order, so that the right ordering will be preserved in case of PREPEND
    for (int i = paths.length - 1; i >= 0; i--) {
      environment.put("PATH", paths[i]);
    }
    final String pathValue = environment.get("PATH");
    // If the map yields no PATH the command line keeps its environment unchanged.
    if (pathValue != null) commandLine.getEnvironment().put("PATH", pathValue);
  }

  @Override
  public String toString() {
    return getName();
  }

  @FunctionalInterface
  public interface InstallationProcessor {
    boolean process(@NotNull File f, boolean isDirectory);
  }

  /**
   * Builds a reader for the host and hands the dump, the reader and the initial environment to the
   * application's CachingEnvironmentReaderService, which produces the resulting map.
   */
  public @NotNull Map<String, String> readEnvironment(@NotNull String environmentDump,
                                                      @NotNull HostMachine hostMachine,
                                                      @NotNull Map<String, String> initEnvironment)
    throws ExecutionException, IOException {

    final EnvironmentReader reader = createEnvironmentReader(hostMachine);
    return ((CachingEnvironmentReaderService)ApplicationManager.getApplication()
      .getService(CachingEnvironmentReaderService.class)).readEnvironment(environmentDump, reader, initEnvironment);
  }

  /**
   * Creates the reader exactly as readEnvironment does, so the dump and reader passed to
   * invalidate match those passed when reading.
   */
  void invalidateEnvironment(String environmentDump, @NotNull HostMachine hostMachine) {
    final EnvironmentReader reader = createEnvironmentReader(hostMachine);
    ((CachingEnvironmentReaderService)ApplicationManager.getApplication()
      .getService(CachingEnvironmentReaderService.class)).invalidate(environmentDump, reader);
  }

  protected EnvironmentReader createEnvironmentReader(@NotNull HostMachine hostMachine) {
    // The reader is chosen by the OS the IDE itself runs on, not by the host machine argument,
    // which is only passed into the reader; subclasses can override this.
    return SystemInfo.isWindows ? new WindowsEnvironmentReader(hostMachine)
                                : SystemInfo.isMac ? new MacosEnvironmentReader(hostMachine) :
                                  new LinuxEnvironmentReader(hostMachine);
  }

  /**
   * Default installer simply wraps the command line; the machine argument is not used here.
   */
  public Installer createInstaller(@NotNull GeneralCommandLine commandLine, @NotNull HostMachine machine) {
    return new TrivialInstaller(commandLine);
  }

  public abstract @NotNull PathSeparator getPathSeparator();

  /**
   * Creates an Environment Variable map which can take Path-type Environment Variables like $PATH
   * and combines their entries instead of replacing them; appends by default.
   *
   * @return the PathEnv Map
   */
  public PathEnvVariableCombiningMap createEnvironmentMap() {
    return createEnvironmentMap(PathPolicy.APPEND);
  }

  public PathEnvVariableCombiningMap createEnvironmentMap(PathPolicy policy) {
    // Backing storage comes from createEnvironmentMapStorage so subclasses can supply a different
    // map while keeping the separator and policy.
    return new PathEnvVariableCombiningMap(createEnvironmentMapStorage(), getPathSeparator().getChar(), policy);
  }

  protected Map<String, String> createEnvironmentMapStorage() {
    return new HashMap<>();
  }

  protected boolean supportsPathVariableModification() {
    return true;
  }

  public static @NotNull List<VersionInfo> createSortedVersionsList() {
    // The list keeps itself ordered by VersionInfo.compareTo as items are added, so its first
    // element is the preferred installation.
    return new SortedList<>(Comparator.naturalOrder());
  }

  @ApiStatus.Internal
  public record VersionInfo(String version, File dir, boolean fullySupported)
    implements Comparable<VersionInfo> {

    @Override
    public int compareTo(@NotNull VersionInfo that) {
      // Arguments are compared in swapped order so fully supported entries come first, e.g. (1.2,
      // supported) sorts before (2.0, not supported).
      int result = Boolean.compare(that.fullySupported, fullySupported);
      if (result != 0) return result;
      // Swapped again so higher versions come first, e.g. 2.0 before 1.10 when both are fully
      // supported.
      result = StringUtil.compareVersionNumbers(that.version, version);
      if (result != 0) return result;
      // Final tie-break on the directory, in ascending order, so equal versions still get a stable
      // order.
      return FileUtil.compareFiles(dir, that.dir);
    }
  }
}
