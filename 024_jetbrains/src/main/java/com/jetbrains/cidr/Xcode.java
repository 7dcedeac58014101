/*
 * Locates the Xcode installation and reads facts about it: the developer base directory, the
 * Xcode.app bundle and its subfolders, the version from the bundle's Info.plist, and the per-user
 * Xcode preferences plist with its application-wide build settings. Paths derive from getBaseFile,
 * which takes the xcode.base system property or asks xcode-select and falls back to /Developer;
 * the app bundle is then computed from that base. Each discovered file, version and plist is
 * computed lazily on first use under a lock on its own Ref and then kept; nothing in this class
 * clears these caches. It can also ask Xcode via AppleScript to open the current project.
 */
package com.jetbrains.cidr;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.frameworks.buildSystem.BuildSettingsProviderImpl;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xcode {
  public static final String XCODE_BASE_PARAM = "xcode.base";

  /**
   * Lazily filled caches, each guarded by synchronizing on the Ref itself; a Ref that is still
   * null means not yet computed.
   */
  private static final Ref<File> ourBaseFileCache = new Ref<File>();
  private static final Ref<File> ourAppFileCache = new Ref<File>();
  private static final Ref<Version> ourVersionCache = new Ref<Version>();
  private static final Ref<Plist> ourSettingsCache = new Ref<Plist>();
  private static final Ref<Plist> ourPlistCache = new Ref<Plist>();
  private static final Ref<Plist> ourVersionPlistCache = new Ref<Plist>();
  /**
   * Test override for shouldUseDerivedBuildLocation; null means the real preferences decide.
   */
  private static volatile Boolean ourShouldUseDerivedBuildLocationInTests;


  /**
   * Checks the Xcode.app bundle path, not the developer base directory, so the answer depends on
   * discoverAppFile's result.
   */
  public static boolean isInstalled() {
    return new File(getApplicationFilePath()).exists();
  }


  @NotNull
  public static String getBasePath() {
    return getBaseFile().getAbsolutePath();
  }


  @NotNull
  public static File getBaseFile() {
    synchronized (ourBaseFileCache) {
      if (ourBaseFileCache.isNull()) ourBaseFileCache.set(discoverXcodeInstallation());

      File file = ourBaseFileCache.get();
      assert file != null;
      return file;
    }
  }


  /**
   * A null path returns the base directory itself; otherwise java.io.File appends the path beneath
   * it even when it starts with a slash, so "/Applications/Xcode.app" under base /Developer gives
   * /Developer/Applications/Xcode.app.
   */
  @NotNull
  public static File getSubFile(@Nullable String path) {
    File file = path == null ? getBaseFile() : new File(getBaseFile(), path);
    assert file != null;
    return file;
  }


  @NotNull
  public static String getSubFilePath(@Nullable String path) {
    String filePath = getSubFile(path).getPath();
    assert filePath != null;
    return filePath;
  }


  @NotNull
  public static File getApplicationFile() {
    synchronized (ourAppFileCache) {
      if (ourAppFileCache.isNull()) ourAppFileCache.set(discoverAppFile());
      File file = ourAppFileCache.get();
      assert file != null;
      return file;
    }
  }


  @NotNull
  private static File discoverAppFile() {
    // Trailing slashes are stripped so the suffix test below works:
    // /Applications/Xcode.app/Contents/Developer/ becomes .../Contents/Developer and maps to
    // /Applications/Xcode.app.
    String base = getBasePath();
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }

    // the developer dir may be located inside the application bundle
    if (base.endsWith(".app/Contents/Developer")) {
      File file = new File(base.substring(0, base.length() - "/Contents/Developer".length()));
      if (file != null) return file;
    }
    else {
      // When the base is not inside a bundle, the app is looked for under it, e.g.
      // /Developer/Applications/Xcode.app.
      File file = getSubFile("/Applications/Xcode.app");
      if (file != null) return file;
    }

    assert false;
    return null;
  }


  @NotNull
  public static String getApplicationFilePath() {
    String path = getApplicationFile().getPath();
    assert path != null;
    return path;
  }


  @NotNull
  public static File getApplicationContentsSubFile(@Nullable String path) {
    File file = new File(getApplicationFile(), "Contents");
    if (path != null) file = new File(file, path);
    assert file != null;
    return file;
  }


  @NotNull
  public static String getApplicationContentsSubFilePath(@Nullable String path) {
    String filePath = getApplicationContentsSubFile(path).getPath();
    assert filePath != null;
    return filePath;
  }


  @NotNull
  public static File getApplicationsSubFile(@Nullable String path) {
    // Auxiliary applications are looked for in the bundle's Contents/Applications; when that
    // folder is missing, the Applications folder under the base directory is used instead.
    File dir = getApplicationContentsSubFile("Applications");
    if (!dir.exists()) dir = getSubFile("Applications");

    File file = path == null ? dir : new File(dir, path);
    assert file != null;
    return file;
  }


  @NotNull
  public static String getApplicationsSubFilePath(@Nullable String path) {
    String filePath = getApplicationsSubFile(path).getPath();
    assert filePath != null;
    return filePath;
  }


  @NotNull
  public static List<File> getXcodeFrameworksFolders() {
    // Fixed list in this order; the folders' existence is not checked, and the list from
    // Arrays.asList cannot grow or shrink.
    final List<File> files = Arrays.asList(
      getApplicationContentsSubFile("Frameworks"),
      getApplicationContentsSubFile("OtherFrameworks"),
      getApplicationContentsSubFile("SharedFrameworks"),
      getSubFile("/Library/PrivateFrameworks"));
    assert files != null;
    return files;
  }


  @NotNull
  public static String getVersionString() {
    String version = getXcodeAppPlist().getString("CFBundleShortVersionString", "unknown");
    assert version != null;
    return version;
  }


  @NotNull
  public static String getBuildVersionString() {
    // Reads ProductBuildVersion from Library/version.plist under the base directory; a missing
    // file or key yields "unknown".
    String version = doReadPlist(ourVersionPlistCache, getSubFile("Library/version.plist")).getString("ProductBuildVersion", "unknown");
    assert version != null;
    return version;
  }


  @NotNull
  public static String getDisplayVersion() {
    // Formats as "<short version> (<build>)", where either part may be "unknown".
    String version = getVersionString() + " (" + getBuildVersionString() + ")";
    assert version != null;
    return version;
  }


  @NotNull
  public static Version getVersion() {
    synchronized (ourVersionCache) {
      if (ourVersionCache.isNull()) {
        // "4.6.2" parses to 4, 6, 2 and "4.6" gets bugfix 0; "unknown" or a non-numeric major
        // gives 0 and therefore the shared UNKNOWN instance.
        List<String> parts = StringUtil.split(getVersionString(), ".");

        int major = getVersionPart(parts, 0);
        int minor = getVersionPart(parts, 1);
        int bugfix = getVersionPart(parts, 2);

        ourVersionCache.set(major == 0 ? Version.UNKNOWN : new Version(major, minor, bugfix));
      }

      Version version = ourVersionCache.get();
      assert version != null;
      return version;
    }
  }


  private static int getVersionPart(List<String> parts, int index) {
    // Missing or non-numeric parts read as 0.
    if (index > parts.size() - 1) return 0;
    try {
      return Integer.parseInt(parts.get(index));
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }


  @NotNull
  public static String getBundleID() {
    // Falls back to com.apple.Xcode when Info.plist lacks an identifier; the id also names the
    // preferences plist read by getSettings.
    String id = getXcodeAppPlist().getString("CFBundleIdentifier", "com.apple.Xcode");
    assert id != null;
    return id;
  }


  @NotNull
  public static Plist getSettings() {
    // The preferences file is named after the bundle id, e.g. com.apple.Xcode.plist, in the user
    // preferences directory.
    Plist plist = doReadPlist(ourSettingsCache, OCPathManager.getUserPreferencesDirSubFile(getBundleID() + ".plist"));
    assert plist != null;
    return plist;
  }


  @NotNull
  private static Plist getXcodeAppPlist() {
    Plist plist = doReadPlist(ourPlistCache, getApplicationContentsSubFile("Info.plist"));
    assert plist != null;
    return plist;
  }


  @NotNull
  public static Dictionary getBuildSettings() {
    Dictionary settings = getSettings().getDictionary(getBuildSettingsKey(), Dictionary.EMPTY_DICTIONARY);
    assert settings != null;
    return settings;
  }


  public static void setBuildSettingValue(@NotNull String key, @Nullable Object value) {
    // Copies the current build settings into a new Plist, sets the one key (the value may be null)
    // and stores the whole dictionary back into the cached settings plist under the
    // version-specific key, so other entries are kept.
    Plist plist = new Plist();
    plist.putAll(getBuildSettings());
    plist.setAttribute(key, value);
    getSettings().setAttribute(getBuildSettingsKey(), plist);
  }

  private static String getBuildSettingsKey() {
    // Xcode 3.x of any minor version uses the PBX key; every other version, including unknown with
    // major 0, uses the IDE key.
    return getVersion().is(3) ? "PBXApplicationwideBuildSettings" : "IDEApplicationwideBuildSettings";
  }

  /**
   * The test override wins; Xcode 3 never uses derived locations; otherwise they are used unless
   * the preference letting targets decide is true, so an absent preference gives true.
   */
  public static boolean shouldUseDerivedBuildLocation() {
    if (ourShouldUseDerivedBuildLocationInTests != null) {
      return ourShouldUseDerivedBuildLocationInTests.booleanValue();
    }
    if (getVersion().is(3)) return false;
    return !getSettings().getBoolean("IDEBuildProductsLocationDeterminedByTargets", false);
  }

  public static void setShouldUseDerivedBuildLocationInTests(@Nullable Boolean shouldUseDerivedBuildLocationInTests) {
    ourShouldUseDerivedBuildLocationInTests = shouldUseDerivedBuildLocationInTests;
    // Notifies the build settings provider so values derived from this choice can be recomputed.
    BuildSettingsProviderImpl.settingsChanged();
  }


  @NotNull
  private static Plist doReadPlist(@NotNull Ref<Plist> cache, @NotNull File file) {
    // A missing or unreadable file is cached as an empty Plist, so a file that appears later is
    // not picked up by this cache.
    synchronized (cache) {
      if (cache.isNull()) {
        Plist plist = doReadPlist(file);
        cache.set(plist);
      }

      Plist plist = cache.get();
      assert plist != null;
      return plist;
    }
  }


  @NotNull
  private static Plist doReadPlist(@NotNull File file) {
    Plist plist = null;
    // A null result from the reader also becomes an empty Plist, so callers never receive null.
    if (file.exists()) plist = PlistDriver.readAnyFormatSafe(file);
    if (plist == null) plist = new Plist();
    assert plist != null;
    return plist;
  }


  private static File discoverXcodeInstallation() {
    // A non-blank xcode.base system property overrides discovery without running any process.
    String path = System.getProperty(XCODE_BASE_PARAM);
    if (!StringUtil.isEmptyOrSpaces(path)) {
      return new File(path);
    }

    final GeneralCommandLine cl = new GeneralCommandLine();
    cl.setExePath("xcode-select");
    cl.addParameter("-print-path");

    try {
      // xcode-select -print-path gets one second; a timeout, any stderr text or empty stdout
      // counts as failure and falls back to /Developer.
      final CapturingProcessHandler handler = new CapturingProcessHandler(cl.createProcess(), CharsetToolkit.getDefaultSystemCharset());
      final ProcessOutput result = handler.runProcess(1000);

      if (result.isTimeout()) {
        throw new ExecutionException("process timed out");
      }

      final String err = result.getStderr().trim();
      if (!StringUtil.isEmpty(err)) {
        throw new ExecutionException(err);
      }

      path = result.getStdout().trim();
      if (StringUtil.isEmptyOrSpaces(path)) {
        throw new ExecutionException("xcode-select returned empty path");
      }

      OCLog.LOG.info("Xcode found in '" + path + "'");
    }
    catch (ExecutionException e) {
      path = "/Developer";
      OCLog.LOG.info("Cannot determine Xcode location, using '" + path + "'", e);
    }

    return new File(path);
  }

  public static boolean openProjectWithXcode(Project project, @Nullable final String continuation) {
    final XcodeMetaData metadata = XcodeMetaData.getInstance(project);
    final VirtualFile directory = metadata.getProjectOrWorkspaceDirectory();
    if (directory != null) {
      try {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; the path then sits inside an AppleScript string literal, and the optional
        // continuation is appended as one more script line.
        AppleScript.tell(Xcode.getApplicationFilePath(),
                         "activate\n" +
                         "open \"" + directory.getPath().replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n" +
                         (continuation != null ? continuation + "\n" : ""), false);
        return true;
      }
      catch (ScriptException e) {
        OCLog.LOG.warn(e);
        return false;
      }
    }
    // Returns false when the project has no project or workspace directory, as well as when the
    // script fails.
    return false;
  }

  /**
   * Immutable major.minor.bugfix triple whose comparisons ignore any argument component passed as
   * null.
   */
  public static class Version {
    public final int major;
    public final int minor;
    public final int bugfix;

    /**
     * Returned by getVersion whenever the major part parses as 0; isUnknown compares by identity,
     * so a separately built 0.0.0 is not unknown.
     */
    public static final Version UNKNOWN = new Version(0, 0, 0);


    public Version(int m1, int m2, int m3) {
      major = m1;
      minor = m2;
      bugfix = m3;
    }


    public boolean is(@Nullable Integer major) {
      return is(major, null);
    }


    public boolean is(@Nullable Integer major, @Nullable Integer minor) {
      return is(major, minor, null);
    }


    public boolean is(@Nullable Integer major, @Nullable Integer minor, @Nullable Integer bugfix) {
      return compareTo(major, minor, bugfix) == 0;
    }


    public boolean isOrGreaterThan(@Nullable Integer major) {
      return isOrGreaterThan(major, null);
    }


    public boolean isOrGreaterThan(@Nullable Integer major, @Nullable Integer minor) {
      return isOrGreaterThan(major, minor, null);
    }


    public boolean isOrGreaterThan(@Nullable Integer major, @Nullable Integer minor, @Nullable Integer bugfix) {
      return compareTo(major, minor, bugfix) >= 0;
    }


    public boolean isUnknown() {
      return this == UNKNOWN;
    }


    public boolean lessThan(@Nullable Integer major) {
      return lessThan(major, null);
    }


    public boolean lessThan(@Nullable Integer major, @Nullable Integer minor) {
      return lessThan(major, minor, null);
    }


    public boolean lessThan(@Nullable Integer major, @Nullable Integer minor, @Nullable Integer bugfix) {
      return compareTo(major, minor, bugfix) < 0;
    }


    public int compareTo(@Nullable Integer major) {
      return compareTo(major, null);
    }


    public int compareTo(@Nullable Integer major, @Nullable Integer minor) {
      return compareTo(major, minor, null);
    }


    // a null component matches any value
    public int compareTo(@Nullable Integer major, @Nullable Integer minor, @Nullable Integer bugfix) {
      // Components are compared in order and the first non-zero difference is returned, so the
      // result is a difference rather than -1, 0 or 1: 4.6.2 compared with (4, 2) gives 6 - 2 = 4,
      // and is(4) is true for any 4.x.y.
      int res = doCompare(this.major, major);
      if (res != 0) return res;
      res = doCompare(this.minor, minor);
      if (res != 0) return res;
      return doCompare(this.bugfix, bugfix);
    }


    /**
     * The receiver's side is an autoboxed int field, so only the argument side can be null.
     */
    private static int doCompare(Integer i1, Integer i2) {
      return i1 != null && i2 != null ? i1 - i2 : 0;
    }


    public String toString() {
      return major + "." + minor + "." + bugfix;
    }
  }
}
