/*
 * Models a C/C++ tool set by its kind and gives shared helpers to concrete tool sets. The nested
 * Kind enum fixes, for each kind, an optional download page, an icon, a localized display name,
 * whether a home path is needed and on which OS it is offered. getSupportedOn and
 * getDefaultSupportedOn filter kinds in declaration order. Subclasses supply version reading, file
 * separators, the GDB path and debugger support. They may override prepareEnvironment, which can
 * use prependPathVariable to put tool directories ahead of the inherited PATH.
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.RemoteUtil;
import com.jetbrains.cidr.toolchains.OSType;

import gnu.trove.THashMap;

import icons.CidrToolchainsIcons;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CPPToolSet {
  @NotNull
  protected final Kind myKind;

  /**
   * Constants are listed in preference order: getSupportedOn keeps this order and
   * getDefaultSupportedOn takes the first match, so reordering them changes the default kind.
   */
  public enum Kind {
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

      @Override
      public boolean isSupportedOn(@NotNull final OSType os) {
        // WSL must pass both checks: the base method (Windows 10 or newer, and Windows only) and
        // full remote mode being available.
        return super.isSupportedOn(os) && RemoteUtil.isFullRemoteModeAvailable();
      }
    },
    SYSTEM_UNIX_TOOLSET(null, AllIcons.Nodes.Console) {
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
      public boolean isSupportedOn(@NotNull final OSType os) {
        // Offered on any non-Windows OS, whether or not remote mode is available.
        return os != OSType.WIN;
      }
    },
    REMOTE(null, CidrToolchainsIcons.RemoteToolSet) {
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
      public boolean isSupportedOn(@NotNull final OSType os) {
        // Offered on every OS, but only while full remote mode is available.
        return RemoteUtil.isFullRemoteModeAvailable();
      }
    };

    @Nullable
    private final String myDownloadPage;
    @NotNull private final Icon myIcon;

    Kind(@Nullable final String downloadPage, @NotNull final Icon icon) {
      myDownloadPage = downloadPage;
      myIcon = icon;
    }

    @Nls
    @NotNull
    public abstract String getDisplayName();

    @Nullable
    public String getDownloadPage() {
      return myDownloadPage;
    }

    @NotNull
    public Icon getIcon() {
      return myIcon;
    }

    /**
     * Base rule, used by MINGW, CYGWIN and MSVC and by WSL through super: Windows only, and WSL is
     * rejected before Windows 10.
     */
    public boolean isSupportedOn(@NotNull final OSType os) {
      if (this == WSL && !SystemInfo.isWin10OrNewer) {
        return false;
      }
      return os == OSType.WIN;
    }

    @NotNull
    public static List<Kind> getSupportedOn(@NotNull final OSType os) {
      final List<Kind> result = ContainerUtil.filter(Kind.values(), it -> it.isSupportedOn(os));
      return result;
    }

    @NotNull
    public static Kind getDefaultSupportedOn(@NotNull final OSType os) {
      // Falls back to SYSTEM_UNIX_TOOLSET when no kind matches. Example: on WIN the filtered list
      // starts with MINGW, so MINGW is the default; on another OS the four Windows kinds fail and
      // SYSTEM_UNIX_TOOLSET comes first.
      final Kind result = ContainerUtil.getFirstItem(getSupportedOn(os), SYSTEM_UNIX_TOOLSET);
      return result;
    }

    /**
     * Only SYSTEM_UNIX_TOOLSET and REMOTE override this to false, the same two kinds
     * CPPToolSetFactory creates without a home directory.
     */
    boolean requiresHomePath() {
      return true;
    }

    /**
     * Counts WSL as remote too, unlike CPPToolSet.isRemote, which checks for REMOTE only.
     */
    public boolean isRemote() {
      return this == WSL || this == REMOTE;
    }
  }

  public CPPToolSet(@NotNull Kind kind) {
    myKind = kind;
  }

  @NotNull
  public Kind getKind() {
    return myKind;
  }

  @Nls
  @NotNull
  public String getName() {
    @Nls @NotNull String result = myKind.getDisplayName();
    return result;
  }

  @Nullable
  public abstract String readVersion();

  @Nullable
  public abstract ToolVersion readToolVersion();

  @NlsSafe
  public abstract String checkVersion(@NotNull String selectedPath);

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


  /**
   * True only for the REMOTE kind, so a WSL tool set returns false here even though its
   * Kind.isRemote is true.
   */
  public boolean isRemote() {
    return myKind == Kind.REMOTE;
  }

  @NotNull
  public abstract CidrFileSeparators getSupportedFileSeparators();

  @Nullable
  public abstract File getGDBPath();

  public abstract boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind);

  /**
   * The base returns null for every tool set; subclasses may override it to return a non-null
   * string.
   */
  @Nullable
  public String isDebugSupportDisabled() {
    return null;
  }

  /**
   * A single option that exposes a string value and an ID and can write itself into a JDOM
   * element; a list of these is passed to prepareEnvironment.
   */
  public interface Option {
    @NotNull
    String getValue();

    void write(@NotNull Element element);

    @NotNull
    String getUniqueID();
  }


  public void prepareEnvironment(@NotNull final GeneralCommandLine cl,
                                 @NotNull final CidrToolEnvironment.PrepareFor prepareFor,
                                 @NotNull final List<Option> options) throws ExecutionException {
    // Nothing to prepare by default.
  }

  /**
   * Joins the given paths with ';' in system-dependent form, then appends the current PATH from
   * the effective environment and stores the result under the key PATH. Example: on Windows, paths
   * "C:/a" and "C:/b" with Path=X give "C:\a;C:\b;X". With no paths and no PATH, the value set is
   * empty.
   */
  protected static void prependPathVariable(@NotNull final GeneralCommandLine cl, @NotNull final String... paths) {
    final StringBuilder result = new StringBuilder();
    for (final String each : paths) {
      if (result.length() != 0) result.append(";");
      result.append(FileUtil.toSystemDependentName(each));
    }
    // A case-insensitive map lets a variable spelled Path or path be found as well.
    final Map<String, String> system = new THashMap<>(cl.getEffectiveEnvironment(),
                                                      CaseInsensitiveStringHashingStrategy.INSTANCE);
    if (system.containsKey("PATH")) {
      if (result.length() != 0) result.append(";");
      result.append(system.get("PATH"));
    }
    cl.getEnvironment().put("PATH", result.toString());
  }

  @Override
  public String toString() {
    return getName();
  }

  @NotNull
  protected static List<Trinity<String, File, Boolean>> createSortedVersionsList() {
    return new SortedList<>((o1, o2) -> {
      int result = Boolean.compare(o2.third, o1.third);
      if (result != 0) return result;
      result = StringUtil.compareVersionNumbers(o2.first, o1.first);
      if (result != 0) return result;
      return FileUtil.compareFiles(o1.second, o2.second);
    });
  }

  @FunctionalInterface
  public interface InstallationProcessor {
    boolean process(@NotNull File toolSetPath, boolean alreadyFound);
  }

}
