/*
 * Serves as the base for CMake-backed C/C++ tests: it supplies the test-data and CMake project
 * fixtures, and static helpers that read or change the default toolchain held by CPPToolchains and
 * locate compiler executables on the host. Each compiler lookup first honours a system-property
 * override and otherwise probes the toolchain's home or fixed per-OS install paths, failing the
 * test or throwing when an expected compiler is absent. Two probes are cached in static fields:
 * the MinGW target architecture, read from gcc -v output, and the CMake version string.
 * getAvailableCompilers gathers the per-kind lookups into kind/path pairs.
 */
package com.jetbrains.cidr.cpp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Version;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrTestCase;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture;
import com.jetbrains.cidr.cpp.execution.CMakeExecutionFixture;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSetWithHome;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.cpp.toolchains.Cygwin;
import com.jetbrains.cidr.cpp.toolchains.MSVC;
import com.jetbrains.cidr.cpp.toolchains.MinGW;
import com.jetbrains.cidr.cpp.toolchains.WSL;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CPPTestCase extends CidrTestCase<CMakeProjectFixture,
        CMakeExecutionFixture, CidrDebuggingFixture<CMakeExecutionFixture>, CidrCodeInsightFixture> {
  @Override
  protected void initApplication() {
    getTestCPPEnvironment(); // called for its side effects on the default toolchain
    super.initApplication();
  }

  @Override
  protected @NotNull CidrTestDataFixture createTestDataFixture() {
    return new CPPTestDataFixture();
  }

  @Override
  protected @NotNull CMakeProjectFixture createProjectFixture() {
    return new CMakeProjectFixture(myTestDataFixture);
  }

  public static @NotNull CPPEnvironment getTestCPPEnvironment() {
    return new CPPEnvironment(getTestToolchain());
  }

  /**
   * True when the default toolset is the system Unix or remote kind, or when the default toolchain
   * has Cygwin, MinGW or WSL set; each check reads the default toolchain again.
   */
  public static boolean isUnixLikeEnvironment() {
    return getTestToolSet().getKind() == CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET ||
           getTestToolSet().getKind() == CPPToolSet.Kind.REMOTE ||
           getTestCygwin() != null ||
           getTestMinGW() != null ||
           getTestWSL() != null;
  }

  public static @NotNull CPPToolSet getTestToolSet() {
    return getTestToolchain().getToolSet();
  }

  public static @NotNull CPPToolchains.Toolchain getTestToolchain() {
    return CPPToolchains.getInstance().getDefaultToolchain();
  }

  /**
   * Applies the consumer to whatever toolchain is default at the time the batched update runs,
   * through the same write-action path as changeToolchains.
   */
  public static void changeTestToolchain(@NotNull Consumer<CPPToolchains.Toolchain> changeFunction) {
    changeToolchains(CPPToolchains.getInstance(), cppToolchains -> {
      changeFunction.consume(cppToolchains.getDefaultToolchain());
    });
  }

  public static void changeToolchains(@NotNull Consumer<CPPToolchains> changeFunction) {
    changeToolchains(CPPToolchains.getInstance(), changeFunction);
  }

  /**
   * runAndWait blocks the caller until the write action finishes; endUpdate sits in finally so a
   * throwing consumer still closes the update bracket opened by beginUpdate.
   */
  public static void changeToolchains(@NotNull CPPToolchains toolchains, @NotNull Consumer<CPPToolchains> changeFunction) {
    WriteAction.runAndWait(() -> {
      toolchains.beginUpdate();
      try {
        changeFunction.consume(toolchains);
      }
      finally {
        toolchains.endUpdate();
      }
    });
  }

  public static @Nullable MSVC getTestMSVC() {
    return getTestToolchain().getMSVC();
  }

  public static @Nullable MinGW getTestMinGW() {
    return getTestToolchain().getMinGW();
  }

  /**
   * Filled on the first call that finds a MinGW and never reset here, so later calls reuse it even
   * if the default MinGW changes.
   */
  private static @Nullable ArchitectureType ourMinGWArchitectureType;

  /**
   * Null without MinGW; a non-64 MinGW is taken as I386; otherwise gcc -v is run and the token
   * after "Target:" is mapped, e.g. "x86_64-w64-mingw32" gives X86_64 and any other triple gives
   * UNKNOWN.
   */
  public static @Nullable ArchitectureType getTestMinGWArchitecture() {
    final MinGW minGW = getTestMinGW();
    if (minGW == null) return null;

    if (ourMinGWArchitectureType != null) {
      return ourMinGWArchitectureType;
    }

    if (!minGW.isMinGW64()) {
      ourMinGWArchitectureType = ArchitectureType.I386;
    }
    else {
      Function<String, ArchitectureType> parseTarget = s -> {
        if ("x86_64-w64-mingw32".equals(s)) return ArchitectureType.X86_64;
        if ("i686-w64-mingw32".equals(s)) return ArchitectureType.I386;
        return ArchitectureType.UNKNOWN;
      };

      GeneralCommandLine cmd = new GeneralCommandLine(minGW.getSubFilePath("bin\\gcc.exe"));
      cmd.addParameter("-v");
      minGW.prepareEnvironment(cmd, CidrToolEnvironment.PrepareFor.BUILD, Collections.emptyList());
      // gcc -v prints its configuration, including the Target line, to stderr, so the error stream
      // is read rather than stdout.
      try (Scanner scanner = new Scanner(cmd.createProcess().getErrorStream())) {
        while (scanner.hasNext()) {
          // findInLine searches only the current line; on a hit, next() takes the following token
          // as the target triple, otherwise nextLine moves to the next line.
          if (scanner.findInLine("Target:") != null) {
            ourMinGWArchitectureType = parseTarget.fun(scanner.next());
            break;
          }
          scanner.nextLine();
        }
      }
      catch (NoSuchElementException e) {
        CPPLog.LOG.error("Cannot parse gcc -v output");
        ourMinGWArchitectureType = ArchitectureType.UNKNOWN;
      }
      catch (ExecutionException e) {
        CPPLog.LOG.error(e.getMessage());
        ourMinGWArchitectureType = ArchitectureType.UNKNOWN;
      }

      // Reached when the output had no Target line; storing UNKNOWN keeps the cache non-null so
      // gcc is not run again.
      if (ourMinGWArchitectureType == null) {
        ourMinGWArchitectureType = ArchitectureType.UNKNOWN;
      }
    }

    return ourMinGWArchitectureType;
  }

  public static @Nullable Cygwin getTestCygwin() {
    return getTestToolchain().getCygwin();
  }

  public static @Nullable WSL getTestWSL() {
    return getTestToolchain().getWSL();
  }

  /**
   * Set by the first successful read and reused afterwards; a null read fails the assertion and
   * leaves the field null.
   */
  private volatile static String ourCurrentCMakeVersion = null;
  public static @NotNull String getTestCMakeVersion() {
    if (ourCurrentCMakeVersion == null) {
      ourCurrentCMakeVersion = getTestCPPEnvironment().getCMake().readVersion();
      assertNotNull("Cannot read current cmake version", ourCurrentCMakeVersion);
    }
    return ourCurrentCMakeVersion;
  }
  /**
   * Version.parseVersion yields null for text it cannot parse, which the assertion turns into a
   * test failure.
   */
  public static @NotNull Version getTestCMakeParsedVersion() {
    final Version parsedVersion = Version.parseVersion(getTestCMakeVersion());
    assertNotNull(parsedVersion);
    return parsedVersion;
  }

  /**
   * For "gcc" the property key is "oc.test.compiler.path.gcc"; a set path that does not exist
   * fails the test, an unset property returns null so callers fall back to their own search.
   */
  private static @Nullable File getCustomCompiler(@NotNull String compiler) {
    String key = String.format("oc.test.compiler.path.%s", compiler);
    String path = System.getProperty(key);
    if (path != null) {
      File res = new File(path);
      if (!res.exists()) {
        fail(String.format("%s=%s doesn't exist", key, path));
      }
      return res;
    }
    return null;
  }

  /**
   * suffix is the bare version used in install hints; fileSuffix is appended to binary names.
   */
  private enum GCCVersion {
    DEFAULT(""), SIX("6"), FIVE("5"), SEVEN("7"), EIGHT("8");

    @NotNull
    final String suffix;

    GCCVersion(@NotNull String suffix) {
      this.suffix = suffix;
    }

    @NotNull
    String fileSuffix() {
      // DEFAULT gives "" and SIX gives "-6", so the Linux candidate becomes /usr/bin/gcc-6.
      return this == DEFAULT ? suffix : "-" + suffix;
    }
  }

  /**
   * Windows ignores the version and uses bin/gcc.exe under Cygwin's home, else MinGW's, returning
   * null with neither; macOS tries the MacPorts gcc-mp name before /usr/local/bin. The returned
   * file may not exist; callers check.
   */
  private static @Nullable File getGCC(@NotNull GCCVersion version) {
    String gccVersion = version.fileSuffix();
    File file;
    if (SystemInfo.isWindows) {
      CPPToolSetWithHome toolSet = getTestCygwin();
      if (toolSet == null) {
        toolSet = getTestMinGW();
      }
      if (toolSet == null) {
        return null;
      }
      file = toolSet.getSubFile("bin/gcc.exe");
    }
    else if (SystemInfo.isMac) {
      file = new File("/opt/local/bin/gcc-mp" + gccVersion);
      if (!file.exists()) {
        file = new File("/usr/local/bin/gcc" + gccVersion);
      }
    }
    else {
      file = new File("/usr/bin/gcc" + gccVersion);
    }
    return file;
  }

  /**
   * fail throws an assertion error, so none of the branches returns normally.
   */
  private static void reportNoGCC(@Nullable File file, @NotNull GCCVersion version) {
    if (SystemInfo.isWindows) {
      fail("GCC not found: " + file);
    }
    else if (SystemInfo.isMac) {
      fail("GCC not found: " + file +
           "\nInstall using macports: sudo port install gcc" + version.suffix);
    }
    else {
      fail("GCC not found: " + file +
           "\nInstall on ubuntu:" +
           "add-apt-repository ppa:ubuntu-toolchain-r/test -y\n" +
           "apt-get update\n" +
           "apt-get install gcc-" + version.suffix + " g++-" + version.suffix + " -y");
    }
  }

  /**
   * Version SIX is the expected default; a missing file fails the test, so null comes only from
   * Windows with no Cygwin or MinGW.
   */
  public static @Nullable File getTestGCC() {
    File file = getCustomCompiler("gcc");
    if (file != null) {
      return file;
    }

    final GCCVersion testVersion = GCCVersion.SIX;
    file = getGCC(testVersion);
    if (file != null && !file.exists()) {
      reportNoGCC(file, testVersion);
    }
    return file;
  }

  /**
   * Tries versions in declaration order DEFAULT, SIX, FIVE, SEVEN, EIGHT and returns the first
   * existing file; a null from getGCC ends the search at once. No property override is consulted.
   */
  public static @Nullable File getAnyGCC() {
    for (GCCVersion version : GCCVersion.values()) {
      File file = getGCC(version);
      if (file == null || file.exists()) {
        return file;
      }
    }
    return null;
  }

  /**
   * fileSuffix goes on the binary name and brewSuffix on the Homebrew llvm directory, e.g. FIVE
   * gives /usr/local/opt/llvm@5/bin/clang-5.0.
   */
  private enum ClangVersion {
    DEFAULT("", ""), FIVE("-5.0", "@5"), SIX("-6.0", "@6"), SEVEN("-7.0", "@7");

    @NotNull
    final String fileSuffix;
    @NotNull
    final String brewSuffix;

    ClangVersion(@NotNull String fileSuffix, @NotNull String brewSuffix) {
      this.fileSuffix = fileSuffix;
      this.brewSuffix = brewSuffix;
    }
  }

  /**
   * On Windows only WSL yields a path, a Linux path that is not checked on the host; macOS tries
   * MacPorts, /usr/local/bin, then Homebrew, returning the last candidate even when it is missing.
   */
  private static @Nullable File getClang(@NotNull ClangVersion version) {
    String clangVersion = version.fileSuffix;
    if (SystemInfo.isWindows) {
      if (getTestWSL() != null) {
        return new File("/usr/bin/clang");
      }
      // see getTestClangCl
      return null;
    }

    File file;
    if (SystemInfo.isMac) {
      file = new File("/opt/local/bin/clang-mp" + clangVersion); // macports
      if (!file.exists()) {
        file = new File("/usr/local/bin/clang" + clangVersion);
      }
      if (!file.exists()) {
        file = new File(String.format("/usr/local/opt/llvm%s/bin/clang%s", version.brewSuffix, clangVersion)); // brew
      }
    }
    else {
      file = new File("/usr/bin/clang" + clangVersion);
    }
    return file;
  }

  private static void reportNoClang(@Nullable File file, @NotNull ClangVersion version) {
    if (SystemInfo.isWindows) {
      fail("Clang not found: " + file);
    }
    else if (SystemInfo.isMac) {
      fail("Clang not found: " + file +
           "\nInstall using macports: sudo port install clang" + version.fileSuffix);
    }
    else {
      fail("Clang not found: " + file +
           "\nInstall on ubuntu:" +
           "wget -O - https://apt.llvm.org/llvm-snapshot.gpg.key | apt-key add\n" +
           "apt-add-repository \"deb http://apt.llvm.org/xenial/ llvm-toolchain-xenial" + version.fileSuffix + " main\" -y\n" +
           "apt-get update\n" +
           "apt-get install clang" + version.fileSuffix + " -y");
    }
  }

  public static @Nullable File getTestClang() {
    File file = getCustomCompiler("clang");
    if (file != null) {
      return file;
    }

    final ClangVersion testVersion = ClangVersion.FIVE;
    file = getClang(testVersion);
    // Existence is not checked on Windows because the WSL path returned by getClang is not a host
    // file.
    if (file != null && !file.exists() && !SystemInfo.isWindows) {
      reportNoClang(file, testVersion);
    }
    return file;
  }

  /**
   * Needs an MSVC compiler to be found; the registry entry wins, then a search under the MSVC
   * home, whose path stays null when an override supplied the compiler but the toolset is not
   * MSVC.
   */
  public static @Nullable File getTestClangCl() {
    if (!SystemInfo.isWindows) {
      return null;
    }

    File file = getCustomCompiler("clang-cl");
    if (file != null) {
      return file;
    }

    if (getTestMSVCCompiler() == null) {
      return null;
    }

    // first of all try to use the standard registry entry
    file = CPPToolchains.clangClDirFromRegistry();
    if (file != null) {
      return file;
    }

    // otherwise look inside the MSVC toolset home, if any
    CPPToolSet toolset = getTestToolSet();
    String toolsetPath = null;
    if (toolset.isMSVC()) {
      MSVC msvcToolset = (MSVC)toolset;
      toolsetPath = msvcToolset.getHomePath();
    }
    return CPPToolchains.clangClDirFromMSVC(toolsetPath);
  }

  public static @Nullable File getAnyClang() {
    for (ClangVersion version : ClangVersion.values()) {
      File file = getClang(version);
      // On Windows the first result is returned unchecked, so the loop makes a single pass.
      if (file == null || SystemInfo.isWindows || file.exists()) {
        return file;
      }
    }
    return null;
  }

  public static @Nullable File getTestNVCC() {
    return getCustomCompiler("nvcc");
  }

  /**
   * After the override, looks for the older layout VC\bin\cl.exe, then the newer
   * VC\Tools\MSVC\<version>\bin\HostX86\x86\cl.exe, and throws when an MSVC toolset has neither.
   */
  public static @Nullable File getTestMSVCCompiler() {
    File result = getCustomCompiler("msvc");
    if (result != null) {
      return result;
    }

    CPPToolSet toolset = getTestToolSet();
    if (!toolset.isMSVC()) {
      return null;
    }

    MSVC msvcToolset = (MSVC) toolset;
    result = new File(msvcToolset.getHomePath(), "VC\\bin\\cl.exe");
    if (result.exists()) {
      return result;
    }

    File msvc = new File(msvcToolset.getHomePath(), "VC\\Tools\\MSVC");
    // listFiles returns null when the directory is absent, and its order is unspecified, so
    // versions[0] is whichever entry comes first.
    File[] versions = msvc.listFiles();
    if (versions != null && versions.length > 0) {
      result = new File(versions[0], "bin\\HostX86\\x86\\cl.exe");
      if (result.exists()) {
        return result;
      }
    }

    throw new RuntimeException("Compiler executable not found for " + toolset);
  }

  public static @Nullable File getAnyMSVCCompiler() {
    return getTestMSVCCompiler();
  }

  /**
   * Lookups run as GCC, Clang, MSVC, clang-cl, and the list keeps that order; a missing GCC or
   * Clang fails the test and an MSVC toolset without cl.exe throws, rather than just leaving that
   * kind out.
   */
  public static @NotNull List<Pair<OCCompilerKind, File>> getAvailableCompilers() {
    List<Pair<OCCompilerKind, File>> result = new ArrayList<>();

    File path = getTestGCC();
    if (path != null) {
      result.add(Pair.create(GCCCompilerKind.INSTANCE, path));
    }

    path = getTestClang();
    if (path != null) {
      result.add(Pair.create(ClangCompilerKind.INSTANCE, path));
    }

    path = getTestMSVCCompiler();
    if (path != null) {
      result.add(Pair.create(MSVCCompilerKind.INSTANCE, path));
    }

    path = getTestClangCl();
    if (path != null) {
      result.add(Pair.create(ClangClCompilerKind.INSTANCE, path));
    }

    return result;
  }
}
