package com.jetbrains.cidr.xcode.xcspec;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The extensions that Xcode's plug-ins declare in their plug-in data files (*.xcplugindata under the
 * application's PlugIns, Frameworks and SharedFrameworks): each file's "plug-in" entry lists its
 * "extensions", and each extension names the extension point it plugs into under "point".
 */
public class XcodeExtensionsManager {
  @NonNls private static final String PLUGIN_DATA_EXTENSION = ".xcplugindata";
  @NonNls private static final String[] PLUGIN_ROOTS = {"PlugIns", "Frameworks", "SharedFrameworks"};
  private static final int MAX_DEPTH = 5;

  public static @NotNull XcodeExtensionsManager getInstance() {
    return ApplicationManager.getApplication().getService(XcodeExtensionsManager.class);
  }

  public XcodeExtensionsManager() {
    this(true);
  }

  /**
   * @param initNow whether to read the plug-ins here; a subclass whose own fields take the extensions passes false and
   *                calls {@link #init()} once they are set.
   */
  protected XcodeExtensionsManager(boolean initNow) {
    if (initNow) init();
  }

  protected final void init() {
    if (!XcodeBase.isInstalled()) return;
    for (String root : PLUGIN_ROOTS) {
      for (File each : collectPluginDataFiles(XcodeBase.getApplicationContentsSubFile(root), 0, new ArrayList<>())) {
        processPluginDataFile(each);
      }
    }
  }

  private static @NotNull List<File> collectPluginDataFiles(@NotNull File dir, int depth, @NotNull List<File> result) {
    File[] files = depth > MAX_DEPTH ? null : dir.listFiles();
    if (files == null) return result;
    for (File each : files) {
      if (each.isDirectory()) {
        collectPluginDataFiles(each, depth + 1, result);
      }
      else if (StringUtil.endsWithIgnoreCase(each.getName(), PLUGIN_DATA_EXTENSION)) {
        result.add(each);
      }
    }
    return result;
  }

  private void processPluginDataFile(@NotNull File file) {
    Plist plist = PlistDriver.readAnyFormatSafe(file);
    if (plist == null) return;
    Object extensions = plist.getDictionary("plug-in", Dictionary.EMPTY_DICTIONARY).get("extensions");
    // Listed either by identifier or as a plain list.
    Collection<?> values = extensions instanceof Map ? ((Map<?, ?>)extensions).values()
                           : extensions instanceof Collection ? (Collection<?>)extensions : List.of();
    for (Object each : values) {
      if (!(each instanceof Map)) continue;
      //noinspection unchecked
      Dictionary extension = each instanceof Dictionary ? (Dictionary)each : new Dictionary((Map<String, ?>)each);
      String point = extension.getString("point");
      if (point != null && processPluginExtension(point, extension, file) == null) {
        XCLog.LOG.debug("Unhandled extension point " + point + " in " + file);
      }
    }
  }

  /**
   * @return null when the extension point is not one this manager handles, else whether the extension was taken
   */
  protected @Nullable Boolean processPluginExtension(@NotNull String point, @NotNull Dictionary extensionDictionary,
                                                     @NotNull File xcPluginDataFile) {
    return null;
  }
}
