/*
 * Models a C/C++ toolchain as an abstract tool set tagged with a Kind, and supplies helpers that
 * subclasses use to set up processes and choose among installations. Each tool set answers version
 * and debugger queries and may adjust a command line's environment before launch, with
 * prependPathVariable as the shared way to put its directories ahead of the inherited PATH. The
 * nested Kind enum holds per-kind display data and decides on which operating systems each kind
 * can be offered. createSortedVersionsList supplies an ordered list of (version, file, flag)
 * entries for ranking found installations.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.RemoteUtil;
import com.jetbrains.cidr.toolchains.OSType;

import icons.CidrToolchainsIcons;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kind is fixed at construction, and the isMSVC/isCygwin-style checks and getName all derive
 * from it.
 */
public abstract class CPPToolSet {
  public interface Option {
    @NotNull
    String getValue();

    void write(@NotNull Element element);

    @NotNull
    String getUniqueID();
  }

  @FunctionalInterface
  public interface InstallationProcessor {
    boolean process(@NotNull File file, boolean flag);
  }

  @NotNull
  protected final Kind myKind;

  public CPPToolSet(@NotNull Kind kind) {
    this.myKind = kind;
  }

  @NotNull
  public Kind getKind() {
    return this.myKind;
  }

  @NotNull
  public @Nls String getName() {
    return this.myKind.getDisplayName();
  }

  @Nullable
  public abstract String readVersion();

  @Nullable
  public abstract ToolVersion readToolVersion();

  @NlsSafe
  public abstract String checkVersion(@NotNull String version);

  public boolean isMSVC() {
    return this.myKind == Kind.MSVC;
  }

  public boolean isCygwin() {
    return this.myKind == Kind.CYGWIN;
  }

  public boolean isMinGW() {
    return this.myKind == Kind.MINGW;
  }

  public boolean isWSL() {
    return this.myKind == Kind.WSL;
  }

  public boolean isRemote() {
    return this.myKind == Kind.REMOTE;
  }

  @NotNull
  public abstract CidrFileSeparators getSupportedFileSeparators();

  @Nullable
  public abstract File getGDBPath();

  public abstract boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind);

  /**
   * The base implementation reports nothing by returning null.
   */
  @Nullable
  public String isDebugSupportDisabled() {
    return null;
  }

  /**
   * The base implementation leaves the command line unchanged; subclasses override it to add their
   * own environment.
   */
  public void prepareEnvironment(@NotNull GeneralCommandLine cl, @NotNull CidrToolEnvironment.PrepareFor prepareFor, @NotNull List<Option> options) throws ExecutionException {
  }

  /**
   * Builds a value that starts with the given directories and ends with the inherited PATH, and
   * stores it under the key "PATH". For example, with paths "a" and "b" and an inherited PATH of
   * "c", the result is "a;b;c". If no paths are given and there is no PATH, the value is an empty
   * string.
   */
  protected static void prependPathVariable(@NotNull GeneralCommandLine cl, String @NotNull ... paths) {
    StringBuilder path = new StringBuilder();

    for (String p : paths) {
      // The separator is always ";", whatever the operating system.
      if (path.length() != 0) {
        path.append(";");
      }

      path.append(FileUtil.toSystemDependentName(p));
    }

    // The case-insensitive copy lets an inherited entry spelled "Path" or "path" still be found
    // and appended.
    Map<String, String> env = CollectionFactory.createCaseInsensitiveStringMap(cl.getEffectiveEnvironment());
    if (env.containsKey("PATH")) {
      if (path.length() != 0) {
        path.append(";");
      }

      path.append(env.get("PATH"));
    }

    cl.getEnvironment().put("PATH", path.toString());
  }

  @Override
  public String toString() {
    return this.getName();
  }

  /**
   * For example, with entries (9.2, x, false), (10.1, y, false) and (8.0, z, true), the order is
   * z, then y, then x. This is because the flag outranks the version, and versions are compared
   * numerically, so 10.1 comes before 9.2.
   */
  @NotNull
  protected static List<Trinity<String, File, Boolean>> createSortedVersionsList() {
    // Flagged entries first, then newer versions first, then by file
    return new SortedList((o1, o2) -> {
      int result = Boolean.compare((Boolean)o2.third, (Boolean)o1.third);
      if (result != 0) {
        return result;
      } else {
        result = StringUtil.compareVersionNumbers((String)o2.first, (String)o1.first);
        return result != 0 ? result : FileUtil.compareFiles((File)o1.second, (File)o2.second);
      }
    });
  }

  public static enum Kind {
    MINGW("http://mingw-w64.org/doku.php/download/mingw-builds", CidrToolchainsIcons.MinGW) {
      @Override
      @NotNull
      public String getDisplayName() {
        return ToolchainsBundle.message("mingw");
      }
    },
    CYGWIN("https://cygwin.com/install.html", CidrToolchainsIcons.Cygwin) {
      @Override
      @NotNull
      public String getDisplayName() {
        return ToolchainsBundle.message("cygwin");
      }
    },
    MSVC("https://www.visualstudio.com/downloads/", CidrToolchainsIcons.MSVC) {
      @Override
      @NotNull
      public String getDisplayName() {
        return ToolchainsBundle.message("msvc");
      }
    },
    WSL("https://www.microsoft.com/store/productId/9NBLGGH4MSV6", AllIcons.RunConfigurations.Wsl) {
      @Override
      @NotNull
      public String getDisplayName() {
        return ToolchainsBundle.message("wsl");
      }
    },
    SYSTEM_UNIX_TOOLSET((String)null, AllIcons.Nodes.Console) {
      @Override
      @NotNull
      public String getDisplayName() {
        return ToolchainsBundle.message("system");
      }

      @Override
      boolean requiresHomePath() {
        return false;
      }

      @Override
      public boolean isSupportedOn(@NotNull OSType os) {
        return os != OSType.WIN;
      }
    },
    REMOTE((String)null, CidrToolchainsIcons.RemoteToolSet) {
      @Override
      @NotNull
      public String getDisplayName() {
        return ToolchainsBundle.message("remote.host");
      }

      @Override
      boolean requiresHomePath() {
        return false;
      }

      @Override
      public boolean isSupportedOn(@NotNull OSType os) {
        return RemoteUtil.isFullRemoteModeAvailable();
      }
    };

    /**
     * The download page is null for the system and remote kinds.
     */
    @Nullable
    private final String myDownloadPage;
    @NotNull
    private final Icon myIcon;

    Kind(@Nullable String downloadPage, @NotNull Icon icon) {
      this.myDownloadPage = downloadPage;
      this.myIcon = icon;
    }

    @NotNull
    @Nls
    public abstract String getDisplayName();

    @Nullable
    public String getDownloadPage() {
      return this.myDownloadPage;
    }

    @NotNull
    public Icon getIcon() {
      return this.myIcon;
    }

    /**
     * Most kinds are Windows-only. WSL also needs the running machine to be Windows 10 or newer,
     * which is checked through SystemInfo rather than through the os argument.
     */
    public boolean isSupportedOn(@NotNull OSType os) {
      if (this == WSL && !SystemInfo.isWin10OrNewer) {
        return false;
      } else {
        return os == OSType.WIN;
      }
    }

    /**
     * Kinds come back in declaration order, so on Windows MINGW is listed first.
     */
    @NotNull
    public static List<Kind> getSupportedOn(@NotNull OSType os) {
      return ContainerUtil.filter(values(), (it) -> {
        return it.isSupportedOn(os);
      });
    }

    /**
     * On non-Windows systems, SYSTEM_UNIX_TOOLSET is declared before REMOTE, so it comes out
     * first. It is also the fallback when no kind is supported at all.
     */
    @NotNull
    public static Kind getDefaultSupportedOn(@NotNull OSType os) {
      return ContainerUtil.getFirstItem(getSupportedOn(os), SYSTEM_UNIX_TOOLSET);
    }

    /**
     * This is true for the four Windows kinds, and the system and remote kinds override it to
     * false.
     */
    boolean requiresHomePath() {
      return true;
    }

    public boolean isRemote() {
      return this == REMOTE;
    }
  }
}
