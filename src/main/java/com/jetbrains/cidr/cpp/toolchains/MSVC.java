package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.system.CpuArch;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.toolchains.msvc.MSVCArch;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.toolchains.PathSeparator;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * A Visual Studio installation: the C/C++ tools set up by its vcvarsall.bat, for an architecture, a
 * platform and a toolset version given as options.
 */
public class MSVC extends CPPToolSetWithHome {
  private static final List<String> PROGRAM_FILES = List.of("C:\\Program Files", "C:\\Program Files (x86)");
  private static final List<String> EDITIONS = List.of("Enterprise", "Professional", "Community", "BuildTools", "Preview");

  public MSVC(@NotNull File home) {
    super(Kind.MSVC, home);
  }

  /**
   * Offers each Visual Studio installation found under Program Files (Microsoft Visual Studio\&lt;year&gt;\&lt;edition&gt;,
   * holding VC\Auxiliary\Build\vcvarsall.bat) to the processor, until it says stop.
   */
  public static void processVisualStudioInstallations(@NotNull InstallationProcessor processor) {
    if (!SystemInfo.isWindows) return;
    for (String programFiles : PROGRAM_FILES) {
      File[] years = new File(programFiles, "Microsoft Visual Studio").listFiles(File::isDirectory);
      if (years == null) continue;
      for (File year : years) {
        for (String edition : EDITIONS) {
          File home = new File(year, edition);
          if (new File(home, "VC\\Auxiliary\\Build\\vcvarsall.bat").isFile() && !processor.process(home, true)) return;
        }
      }
    }
  }

  /** Reads one stored option (arch, platform or version); null for an unknown one. */
  public static @Nullable Option loadOption(@NotNull Element element) {
    String name = element.getAttributeValue("name");
    String value = element.getAttributeValue("value");
    if (name == null || value == null) return null;
    return switch (name) {
      case Arch.ID -> new Arch(value);
      case Platform.ID -> new Platform(value);
      case Version.ID -> new Version(value);
      default -> null;
    };
  }

  public @NotNull File getVcvarsall() {
    return new File(myHome, "VC\\Auxiliary\\Build\\vcvarsall.bat");
  }

  /** The Visual Studio version: the name of the year directory over the edition. */
  @Override
  public @Nullable String readVersion() {
    if (!getVcvarsall().isFile()) return null;
    File year = myHome.getParentFile();
    return year == null ? null : year.getName();
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    String version = readVersion();
    com.intellij.openapi.util.Version number = version == null ? null : com.intellij.openapi.util.Version.parseVersion(version);
    return number == null ? null : new ToolVersion(number, version);
  }

  @Override
  public String checkVersion(@NotNull String version) {
    return null;
  }

  @Override
  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return CidrFileSeparators.WINDOWS_UNIX;
  }

  @Override
  public @Nullable File getGDBPath() {
    return null;
  }

  /** Visual Studio programs are debugged by LLDB only. */
  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    return debuggerKind.isLLDB() || debuggerKind == CPPDebugger.Kind.CUSTOM_DEBUGGER;
  }

  @Override
  public @NotNull PathSeparator getPathSeparator() {
    return PathSeparator.WINDOWS;
  }

  /** An option stored as a toolSetOption element with a name and a value. */
  public abstract static class StringOption implements Option {
    private final @NotNull String myValue;

    protected StringOption(@NotNull String value) {
      myValue = value;
    }

    @Override
    public @NotNull String getValue() {
      return myValue;
    }

    @Override
    public void write(@NotNull Element element) {
      element.setAttribute("name", getUniqueID());
      element.setAttribute("value", myValue);
    }

    @Override
    public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && myValue.equals(((StringOption)o).myValue);
    }

    @Override
    public int hashCode() {
      return Objects.hash(getClass(), myValue);
    }

    @Override
    public String toString() {
      return getUniqueID() + "=" + myValue;
    }
  }

  /** The architecture vcvarsall.bat sets up, such as amd64 or x86_arm64. */
  public static final class Arch extends StringOption {
    public static final String ID = "arch";

    public Arch(@NotNull String value) {
      super(value);
    }

    /** The host's own architecture, building for itself. */
    public static @NotNull Arch getDefault() {
      CpuArch current = CpuArch.CURRENT == CpuArch.ARM64 ? CpuArch.ARM64 : CpuArch.X86_64;
      return new Arch(MSVCArch.get(current, null).toString());
    }

    public @NotNull MSVCArch getArch() {
      return MSVCArch.fromString(getValue());
    }

    @Override
    public @NotNull String getUniqueID() {
      return ID;
    }
  }

  /** The platform type vcvarsall.bat sets up: empty (desktop), store or uwp. */
  public static final class Platform extends StringOption {
    public static final String ID = "platform";

    public Platform(@NotNull String value) {
      super(value);
    }

    @Override
    public @NotNull String getUniqueID() {
      return ID;
    }
  }

  /** The toolset version vcvarsall.bat sets up (-vcvars_ver). */
  public static final class Version extends StringOption {
    public static final String ID = "version";

    public Version(@NotNull String value) {
      super(value);
    }

    @Override
    public @NotNull String getUniqueID() {
      return ID;
    }
  }

  public static @NotNull OptionsConfigurable createOptionsConfigurable() {
    return new OptionsConfigurable();
  }

  /**
   * The MSVC options of a toolchain's settings page: architecture, platform type and toolset
   * version; an empty field sets no option.
   */
  public static final class OptionsConfigurable {
    private final javax.swing.JTextField myArch = new javax.swing.JTextField();
    private final javax.swing.JTextField myPlatform = new javax.swing.JTextField();
    private final javax.swing.JTextField myVersion = new javax.swing.JTextField();

    /** The fields in a panel; [onChange] is called whenever one of them is edited. */
    public @NotNull javax.swing.JComponent createPanel(@NotNull Runnable onChange) {
      javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridLayout(3, 2));
      for (javax.swing.JTextField field : List.of(myArch, myPlatform, myVersion)) {
        field.getDocument().addDocumentListener(new com.intellij.ui.DocumentAdapter() {
          @Override
          protected void textChanged(@NotNull javax.swing.event.DocumentEvent e) {
            onChange.run();
          }
        });
      }
      panel.add(new javax.swing.JLabel(Arch.ID));
      panel.add(myArch);
      panel.add(new javax.swing.JLabel(Platform.ID));
      panel.add(myPlatform);
      panel.add(new javax.swing.JLabel(Version.ID));
      panel.add(myVersion);
      return panel;
    }

    public void reset(@NotNull List<? extends Option> options) {
      myArch.setText(valueOf(options, Arch.ID));
      myPlatform.setText(valueOf(options, Platform.ID));
      myVersion.setText(valueOf(options, Version.ID));
    }

    public @NotNull List<Option> apply() {
      List<Option> result = new java.util.ArrayList<>();
      if (!myArch.getText().isBlank()) result.add(new Arch(myArch.getText().trim()));
      if (!myPlatform.getText().isBlank()) result.add(new Platform(myPlatform.getText().trim()));
      if (!myVersion.getText().isBlank()) result.add(new Version(myVersion.getText().trim()));
      return result;
    }

    public boolean isModified(@NotNull List<? extends Option> options) {
      return !new java.util.HashSet<>(apply()).equals(new java.util.HashSet<>(options));
    }

    private static @NotNull String valueOf(@NotNull List<? extends Option> options, @NotNull String id) {
      for (Option option : options) {
        if (option instanceof StringOption stringOption && id.equals(option.getUniqueID())) return stringOption.getValue();
      }
      return "";
    }
  }
}
