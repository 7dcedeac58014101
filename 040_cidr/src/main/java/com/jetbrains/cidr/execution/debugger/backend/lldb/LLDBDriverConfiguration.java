/*
 * Locates and configures the LLDB debugger backend: it finds the LLDBFrontend executable and the
 * LLDB library for a target architecture, builds the frontend command line with an environment
 * specific to each OS, and creates drivers, evaluation contexts and process handlers. Both
 * readToolVersion and createDriverCommandLine build their command line through
 * createLLDBFrontendCommandLine. That method reads instance state set earlier: the custom LLDB
 * path from setCustomLLDBPath and the crash dump strategy from setupCrashDumpStrategy, so those
 * calls must come before the command line is built. Subclasses can override the boolean hooks and
 * the file lookups to change the resulting environment and paths.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.Expirable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.CpuArch;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings;
import com.jetbrains.cidr.execution.debugger.MacOsSymbolSettings;
import com.jetbrains.cidr.execution.debugger.NtSymbolPathEntry;
import com.jetbrains.cidr.execution.debugger.NtSymbolSettings;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisLoader;
import com.jetbrains.cidr.execution.debugger.backend.lldb.lang.LLDBLanguage;
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader;
import com.jetbrains.cidr.system.HostMachine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LLDBDriverConfiguration extends DebuggerDriverConfiguration {
  /**
   * Regexp to parse output of "lldb --version"
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^([\\d]+\\.[\\d]+(?:\\.[\\d]+)*).*");
  /**
   * A null build number, as on non-Windows hosts, counts as 0, so the flag is true only on Windows
   * builds at or above 17763.
   */
  private static final boolean isWindowsPseudoConsoleApiAvailable =
    Objects.requireNonNullElse(SystemInfo.getWinBuildNumber(), 0L) >= 17763;

  /**
   * Process-wide switch: once set, every driver command line built afterwards gets "--debug" from
   * configureDriverCommandLine.
   */
  private static boolean ourIsDebugModeEnabled = false;

  public static void setDebugMode(boolean isEnabled) {
    ourIsDebugModeEnabled = isEnabled;
  }

  public static boolean isDebugModeEnabled() {
    return ourIsDebugModeEnabled;
  }

  public static final String _NT_SYMBOL_PATH = "_NT_SYMBOL_PATH";

  @Override
  @NlsSafe
  @NotNull
  public String getDriverName() {
    return "LLDB";
  }

  @NotNull
  public static ArchitectureType getDefaultTargetArchitecture() {
    // Only arm64 hosts get ARM64; every other host CPU maps to X86_64.
    return CpuArch.isArm64() ? ArchitectureType.ARM64 : ArchitectureType.X86_64;
  }

  @Nullable
  public String readVersion() {
    final ToolVersion toolVersion = readToolVersion();
    return toolVersion == null ? null : toolVersion.toCompactString();
  }

  public @NotNull Path getLogDirectory() {
    // In unit test mode logs go to a "testlog" folder under the system path instead of the IDE log
    // directory.
    return Path.of(ApplicationManager.getApplication().isUnitTestMode()
                   ? PathManager.getSystemPath() + "/testlog"
                   : PathManager.getLogPath());
  }

  @Nullable
  public ToolVersion readToolVersion() {
    String displayVersion;
    // Starts as null so the finally block still runs cleanup when building the command line throws
    // before assignment.
    GeneralCommandLine commandLine = null;
    try {
      commandLine = createLLDBFrontendCommandLine(getDefaultTargetArchitecture());
      commandLine.addParameter("--version");
      // Waits up to 10000 ms for one line of "--version" output; a null result leads to the null
      // return below.
      displayVersion = CidrRunProcessUtil.readOneLineWithProgress(commandLine, 10000);
    }
    catch (ExecutionException e) {
      CidrDebuggerLog.LOG.info("Cannot read LLDB version", e);
      return null;
    }
    finally {
      // Runs on success and on failure, because no process handler exists here to remove the temp
      // files as createDebugProcessHandler arranges for driver launches.
      CustomLLDBSupportKt.deleteTempFiles(commandLine);
    }
    if (displayVersion == null) {
      return null;
    }
    return parseVersion(displayVersion);
  }

  @NotNull
  public static ToolVersion parseVersion(@NotNull String displayVersion) {
    ToolVersion version = ToolVersion.parse(displayVersion, VERSION_PATTERN);
    return version;
  }

  public boolean supportsTerminalEmulation() {
    // True on every non-Windows OS; on Windows only when the pseudo console build check above
    // passed.
    return !SystemInfo.isWindows || isWindowsPseudoConsoleApiAvailable;
  }

  @Override
  @NotNull
  public LLDBDriver createDriver(@NotNull DebuggerDriver.Handler handler, @NotNull ArchitectureType architectureType) throws ExecutionException {
    return new LLDBDriver(handler, this, architectureType);
  }

  @NotNull
  protected static String getPathForArch(@NotNull ArchitectureType architectureType,
                                         @NotNull String path) {
    // Example: ARM64 with "bin/lldb" gives "aarch64/bin/lldb". An architecture without a directory
    // falls back to the VM's CPU architecture, and if that also has none an
    // UnsupportedOperationException is thrown.
    String archDirName = getArchDirName(architectureType);
    // Fall back to the architecture of the running VM
    if (archDirName == null) {
      archDirName = getArchDirName(ArchitectureType.forVmCpuArch(CpuArch.CURRENT));
    }

    if (archDirName == null) {
      throw new UnsupportedOperationException("Unable to locate bundled LLDB for architecture " + architectureType);
    }

    return (archDirName + "/" + path);
  }

  @Nullable
  private static String getArchDirName(@NotNull ArchitectureType architectureType) {
    // Only these three architectures have a directory; any other constant returns null so
    // getPathForArch can fall back.
    switch (architectureType) {
      case I386:
        return "x86";
      case X86_64:
        return "x64";
      case ARM64:
        return "aarch64";
    }

    return null;
  }

  @NotNull
  protected File getLLDBFrameworkFile(@NotNull ArchitectureType architectureType) {
    File bundledLLDBFrameworkFile = getBundledLLDBFrameworkFile(architectureType);
    return bundledLLDBFrameworkFile;
  }

  @NotNull
  protected File getLLDBFrontendFile(@NotNull ArchitectureType architectureType) {
    // The registry flag is forwarded as the force-plugin-lookup argument of
    // CidrDebuggerPathManager.getLLDBBinFile.
    boolean forceLookForBinariesInsidePlugin = Registry.is("cidr.debugger.use.lldbfrontend.from.plugin");
    File lldbFrontendFile = getLLDBFrontendFile(architectureType, forceLookForBinariesInsidePlugin);
    return lldbFrontendFile;
  }

  @NotNull
  protected File getLLDBFrontendFile(@NotNull ArchitectureType architectureType, boolean forceLookForBinariesInsidePlugin) {
    // macOS keeps the frontend at the architecture root, other systems under bin; e.g. Windows
    // X86_64 gives "x64/bin/LLDBFrontend.exe".
    File lldbBinFile = getLLDBBinFile(
      getPathForArch(architectureType,
                     SystemInfo.isMac ? "LLDBFrontend" : SystemInfo.isWindows ? "bin/LLDBFrontend.exe" : "bin/LLDBFrontend"),
      forceLookForBinariesInsidePlugin);
    return lldbBinFile;
  }

  @NotNull
  protected File getLLDBBinFile(@NotNull String relativePath, boolean forceLookForBinariesInsidePlugin) {
    File lldbBinFile = CidrDebuggerPathManager.getLLDBBinFile(relativePath, null, false, "lldb", forceLookForBinariesInsidePlugin);
    return lldbBinFile;
  }

  @NotNull
  protected File getBundledLLDBFrameworkFile(ArchitectureType architectureType) {
    // Library location per OS: the framework bundle on macOS, bin/liblldb.dll on Windows,
    // lib/liblldb.so on Linux, passed with a second per-OS directory (framework Resources on
    // macOS, bin elsewhere).
    File lldbBinFile = CidrDebuggerPathManager.getLLDBBinFile(
      getPathForArch(architectureType, SystemInfo.isMac ? "LLDB.framework" :
      SystemInfo.isWindows ? "bin/liblldb.dll" : "lib/liblldb.so"),
      getPathForArch(architectureType, SystemInfo.isMac ? "LLDB.framework/Resources" : "bin"),
      false, "lldb", false);
    return lldbBinFile;
  }

  public static boolean hasBundledLLDB() {
    // Uses a fresh default instance, so only the bundled library for the host's default
    // architecture is checked; any custom LLDB path is ignored.
    return new LLDBDriverConfiguration().getBundledLLDBFrameworkFile(getDefaultTargetArchitecture()).exists();
  }

  @NotNull
  @Override
  public GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver,
                                                    @NotNull ArchitectureType architectureType) throws ExecutionException {
    GeneralCommandLine result = createLLDBFrontendCommandLine(architectureType);

    // The driver must be an LLDBDriver or the cast fails; its port follows the parameters added by
    // setupCommonParameters and precedes any "--debug".
    result.addParameter(String.valueOf(((LLDBDriver)driver).getPort()));

    configureDriverCommandLine(result);

    return result;
  }

  @NotNull
  private GeneralCommandLine createLLDBFrontendCommandLine(@NotNull ArchitectureType architectureType) throws ExecutionException {
    File frontendExecutable = getLLDBFrontendFile(architectureType);
    // Checked first so a missing frontend reports its absolute path instead of failing at process
    // start.
    if (!frontendExecutable.exists()) {
      throw new ExecutionException(LLDBBundle.message("error.lldbfrontend.not.found", frontendExecutable.getAbsolutePath()));
    }

    GeneralCommandLine result = new GeneralCommandLine().
      withExePath(frontendExecutable.getAbsolutePath());

    Map<String, String> env = result.getEnvironment();

    String customLldbPath = myCustomLLDBPath;
    File lldbFrameworkFile = getLLDBFrameworkFile(architectureType);

    // The bundled library is required only when no custom LLDB path is set.
    if (customLldbPath == null && !lldbFrameworkFile.exists()) {
      throw new ExecutionException(LLDBBundle.message("error.lldb.library.not.found",
                                                      lldbFrameworkFile));
    }

    if (SystemInfo.isLinux) {
      if (customLldbPath != null) {
        CustomLLDBSupportKt.initCustomLinuxLldb(result, customLldbPath);
      }
      else {
        // Puts the directory of liblldb.so on the loader path by replacing the variable, not
        // appending to it.
        env.put("LD_LIBRARY_PATH", lldbFrameworkFile.getParent());
      }
    }
    else if (SystemInfo.isWindows) {
      if (customLldbPath != null) {
        // Custom LLDB is rejected on Windows before any environment changes are made.
        throw new ExecutionException(LLDBBundle.message("error.customLldb.notSupportedOnWindows"));
      }

      File lldbFrameworkDir = lldbFrameworkFile.getParentFile();
      // Entries are added in order: the library directory, then the frontend directory when it
      // differs, then the inherited PATH.
      EnvironmentUtil.appendSearchPath(env, "PATH", lldbFrameworkDir.getPath());

      File lldbFrontendDir = frontendExecutable.getParentFile();
      if (!FileUtil.filesEqual(lldbFrontendDir, lldbFrameworkDir)) {
        EnvironmentUtil.appendSearchPath(env, "PATH", lldbFrontendDir.getPath());
      }

      // Because env now holds its own PATH, the inherited value is added to it explicitly so it is
      // still searched.
      String parentPATH = result.getParentEnvironment().get("PATH");
      if (parentPATH != null) {
        EnvironmentUtil.appendSearchPath(env, "PATH", parentPATH);
      }

      // Points PYTHONPATH at the first python3*.zip found beside liblldb, if any.
      final File pythonZip = findWindowsPythonZip(lldbFrameworkDir);
      if (pythonZip != null) {
        env.put("PYTHONPATH", pythonZip.getPath());
      }
        
      // Read once from the registry when the instance was constructed.
      if (isLegacyHandleInheritanceMode) {
        env.put("JB_LLDB_LAUNCH_INFERIORS_WITH_HANDLES_INHERITING", "1");
      }
    }
    else if (SystemInfo.isMac) {
      if (customLldbPath != null) {
        CustomLLDBSupportKt.initCustomMacLldb(result, customLldbPath);
      }
      else {
        final String pathValue = lldbFrameworkFile.getParent();
        env.put("DYLD_FRAMEWORK_PATH", pathValue);
      }

      // Set on macOS whether or not a custom LLDB is used.
      env.put("NSUnbufferedIO", "YES");
    }

    // On Unix this replaces any PYTHONPATH with the pretty printer directory, and the user data
    // flag lets LLDBDriver see that STL renderers are on.
    if (SystemInfo.isUnix && useSTLRenderers()) {
      result.putUserData(LLDBDriver.ENABLE_STL_RENDERERS, true);
      env.put("PYTHONPATH", CidrDebuggerPathManager.getBundledLLDBSTLPrettyPrinters().getAbsolutePath());
    }

    if (SystemInfo.isLinux) {
      // Checked whether or not a custom LLDB is used; the python path is exported only when a
      // bundled lldb binary exists for this architecture.
      File lldbExecutableInIdeBin = getLLDBBinFile(getPathForArch(architectureType, "bin/lldb"), false);
      if (lldbExecutableInIdeBin.exists()) {
        final File binDir = lldbExecutableInIdeBin.getParentFile();
        env.put("JB_LLDB_PYTHON_PROGRAM_PATH", new File(binDir, "python").getAbsolutePath());
      }
    }

    // Both hooks return false here, so these variables appear only when a subclass enables them.
    if (disableASLR()) {
      env.put("LLDB_LAUNCH_FLAG_DISABLE_ASLR", "1");
    }
    if (useRustTypeSystem()) {
      env.put("LLDB_USE_RUST_TYPE_SYSTEM", "1");
    }

    if (SystemInfo.isWindows) {
      CidrDebuggerSettings settings = CidrDebuggerSettings.getInstance();

      NtSymbolSettings srvSettings = settings.getNtSymbolSettings();

      String envNtSymbolPath;

      // With symbol servers off the variable is still set, to an empty string, so a value
      // inherited from the parent environment is overridden.
      if (srvSettings.getUseNtSymbolServers()) {
        envNtSymbolPath = buildNtSymbolPath(srvSettings);
      }
      else {
        envNtSymbolPath = "";
      }

      env.put(_NT_SYMBOL_PATH, envNtSymbolPath);
    }

    if (SystemInfo.isMac) {
      CidrDebuggerSettings settings = CidrDebuggerSettings.getInstance();

      MacOsSymbolSettings macSettings = settings.getMacOSSymbolSettings();
      boolean loadDSymNearBinaries = macSettings.getLoadDSymNearBinaries();
      
      if(loadDSymNearBinaries) {
        env.put("JB_LLDB_LOOK_FOR_DSYM", "1");
      }
    }

    // Non-null only after setupCrashDumpStrategy chose a dump type; the dump path and type are
    // passed together.
    if (crashDumpStrategy != null) {
      String dumpType = crashDumpStrategy.isFullDump ? "FULL" : "NORMAL";
      env.put("JB_LLDB_CRASH_DUMP_PATH", crashDumpStrategy.pathForDump.toString());
      env.put("JB_LLDB_CRASH_DUMP_TYPE", dumpType);
    }

    // Runs last, after the environment is complete.
    setupCommonParameters(result);

    return result;
  }

  protected void configureDriverCommandLine(@NotNull GeneralCommandLine result) {
    if (isDebugModeEnabled()) {
      result.addParameter("--debug");
    }
  }

  private static @Nullable File findWindowsPythonZip(@NotNull File libLldbDir) {
    // list() gives null when the path is not a readable directory; the first name matching in
    // listing order wins.
    final String[] children = libLldbDir.list();
    if (children == null) {
      return null;
    }
    final String pythonZipName = ContainerUtil.find(children, name -> name.startsWith("python3") && name.endsWith(".zip"));
    if (pythonZipName == null) {
      return null;
    }
    return new File(libLldbDir, pythonZipName);
  }

  /**
   * Where the frontend should write a crash dump and whether it should be a full dump rather than
   * a normal one.
   */
  private record CrashDumpStrategy(@NotNull Path pathForDump, boolean isFullDump) {
  }

  @ApiStatus.Internal
  public @NotNull DebuggerDriverConfiguration setupCrashDumpStrategy() {
    try {
      HostMachine machine = getHostMachine();
      // Only for a local Windows host; remote and WSL hosts get no crash dump strategy.
      if (machine.getOS() == OS.Windows && !machine.isRemote() && !machine.isWsl()) {
        RegistryValue registryValue = Registry.get("cidr.debugger.lldb.generateCrashDumpOnCrash");
        // If both options are enabled, Full wins because isFullDump is true and produces "FULL".
        boolean isFullDump = registryValue.isOptionEnabled("Full");
        boolean isNormalDump = registryValue.isOptionEnabled("Normal");

        if (isFullDump || isNormalDump) {
          // Only the parent directories are created, not the file, so getCrashDumpPath can treat
          // the file's existence as proof a dump was written.
          File dumpFile = FileUtil.generateRandomTemporaryPath("JB_LldbDump_", ".dmp");
          java.nio.file.Files.createDirectories(dumpFile.getParentFile().toPath());

          crashDumpStrategy = new CrashDumpStrategy(dumpFile.toPath(), isFullDump);
        }
      }
    }
    catch (Throwable e) {
      // Any failure is logged and leaves crashDumpStrategy unchanged; this is still returned for
      // chaining.
      CidrDebuggerLog.LOG.error("Failed to setup crashdump strategy", e);
    }

    return this;
  }

  @NotNull
  private static String buildNtSymbolPath(@NotNull NtSymbolSettings srvSettings) {
    // Example: cache "C:\sym", one enabled server S and one enabled path "D:\pdb" give
    // "srv*C:\sym*S;cache*C:\sym;D:\pdb;". Disabled or blank entries are skipped, and the cache
    // segment is always present.
    StringBuilder result = new StringBuilder();
    String cachePath = srvSettings.getNtSymbolCache().trim();

    // A blank cache setting falls back to the default cache directory.
    if (cachePath.isEmpty()) {
      cachePath = NtSymbolSettings.getDefaultSymbolCachePath();
    }

    for (NtSymbolPathEntry entry : srvSettings.getNtSymbolServers()) {
      if (!entry.isEnabled()) continue;

      String url = entry.getUrl().trim();
      if (url.isEmpty()) continue;

      result.append("srv*");
      result.append(cachePath);
      result.append("*");
      result.append(url);
      result.append(";");
    }

    result.append("cache*");
    result.append(cachePath);
    result.append(";");

    for (NtSymbolPathEntry entry : srvSettings.getNtSymbolPaths()) {
      if (!entry.isEnabled()) continue;

      String url = entry.getUrl().trim();
      if (url.isEmpty()) continue;

      result.append(url);
      result.append(";");
    }

    return result.toString();
  }

  @Override
  @NotNull
  public EvaluationContext createEvaluationContext(@NotNull DebuggerDriver driver,
                                                   @Nullable Expirable expirable,
                                                   @NotNull LLThread thread,
                                                   @NotNull LLFrame frame,
                                                   @NotNull UserDataHolderEx cacheHolder) {
    return new LLDBEvaluationContext(driver, expirable, thread, frame, cacheHolder);
  }

  @Override
  public boolean supportsArrayEvaluation() {
    return true;
  }

  @Override
  public boolean isCodeFragmentEvaluationSupported() {
    return true;
  }

  public boolean isStaticVarsLoadingEnabled() {
    return Registry.is("cidr.debugger.lldb.statics");
  }

  public boolean disableASLR() {
    return false;
  }

  public boolean useRustTypeSystem() {
    return false;
  }

  public boolean useSTLRenderers() {
    return true;
  }
  
  @ApiStatus.Internal
  public boolean useNatVisRenderers() {
    return true;
  }

  @Contract("null -> null")
  public String convertToProjectModelPath(@Nullable String absolutePath) {
    // Identity mapping here, which satisfies the null-to-null contract; subclasses may translate
    // paths.
    return absolutePath;
  }

  @Override
  @NotNull
  public Language getConsoleLanguage() {
    return LLDBLanguage.INSTANCE;
  }

  public @NotNull NatvisLoader getNatvisLoader() {
    return LLDBNatvisLoader.INSTANCE;
  }

  @ApiStatus.Experimental
  public boolean shouldExtractRichStrings() {
    return Registry.is("cidr.debugger.lldb.extractRichStrings");
  }

  @ApiStatus.Experimental
  public void setCustomLLDBPath(@Nullable String customLLDBPath) {
    myCustomLLDBPath = customLLDBPath;
  }

  @NotNull
  @Override
  public String getDesignator() {
    // Including the custom path makes configurations that differ only in their custom LLDB
    // distinguishable.
    if (myCustomLLDBPath != null) {
      return getClass().getName() + ":" + myCustomLLDBPath;
    }
    else {
      return getClass().getName();
    }
  }

  @Override
  public @NotNull BaseProcessHandler<?> createDebugProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    BaseProcessHandler<?> result = super.createDebugProcessHandler(commandLine);
    // Ties removal of the command line's temp files to the exit of this handler's process.
    CustomLLDBSupportKt.registerTempFilesCleanupOnExit(commandLine, result);
    return result;
  }

  @Override
  public @Nullable Path getCrashDumpPath() {
    try {
      // Returns the dump path only when the file really exists; any exception while checking
      // yields null.
      boolean hasGeneratedCrashDump = crashDumpStrategy != null &&
                                      Files.exists(crashDumpStrategy.pathForDump());

      if (!hasGeneratedCrashDump) return null;

      return crashDumpStrategy.pathForDump();
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Set by setupCrashDumpStrategy and read when the command line is built and by getCrashDumpPath.
   */
  @Nullable
  private CrashDumpStrategy crashDumpStrategy = null;

  @ApiStatus.Internal
  public @Nullable String getLogExtraCategories() {
    // Adds the "windows all" log categories only on Windows; other systems get null.
    return OS.CURRENT == OS.Windows ? "windows all" : null;
  }

  @ApiStatus.Internal
  public @NotNull List<String> getExecSearchPaths() {
    return Collections.emptyList();
  }

  /**
   * Null means the bundled LLDB is used; a value is rejected on Windows and delegated to the
   * custom LLDB setup on Linux and macOS.
   */
  @Nullable
  private String myCustomLLDBPath;
  
  /**
   * Evaluated at construction, so later registry changes do not affect an existing instance.
   */
  protected final boolean isLegacyHandleInheritanceMode = Registry.is("cidr.debugger.bundled.launchInferiorsWithHandlesInheriting");
}
