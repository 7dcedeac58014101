/*
 * Finds Xcode installations on disk as an application service. Candidates come from the
 * xcode-select path, from Xcode*.app bundles in /Applications, and from the folder containing the
 * xcode-select app when that folder is not /Applications. A canonical-file map drops repeated
 * paths while the list keeps first-seen order. Only installed candidates are returned, with a
 * fallback entry when none exist.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service
public final class XcodeDiscoverer {
  public static XcodeDiscoverer getInstance() {
    return ApplicationManager.getApplication().getService(XcodeDiscoverer.class);
  }

  /**
   * Returns the installed Xcode versions found via xcode-select and in the application folders,
   * or the standard location when none is installed.
   */
  @NotNull
  public List<XcodeInstallation> discoverXcodeInstallations() {
    // Canonical keys make different spellings of the same directory count as one entry. The list
    // keeps insertion order, so the xcode-select installation, when present, comes first.
    final Map<File, XcodeInstallation> added = FileCollectionFactory.createCanonicalFileMap();
    final List<XcodeInstallation> possibleInstallations = new SmartList<>();

    // A null xcode-select path adds nothing and also skips the scan of its parent folder below.
    final XcodeInstallation xcodeSelect = addUniqueInstallation(CidrToolsUtil.getXcodeSelect(), possibleInstallations, added);

    for (File each : getXcodesAt("/Applications")) {
      addUniqueInstallation(getXcodeAppBaseFile(each), possibleInstallations, added);
    }

    if (xcodeSelect != null) {
      // This is the folder holding the .app bundle, for example /opt/dev for /opt/dev/Xcode.app.
      final String xcodeSelectParentDir = xcodeSelect.getApplicationFile().getParent();
      if (!FileUtil.pathsEqual(xcodeSelectParentDir, "/Applications")) {
        for (File each : getXcodesAt(xcodeSelectParentDir)) {
          addUniqueInstallation(getXcodeAppBaseFile(each), possibleInstallations, added);
        }
      }
    }

    final List<XcodeInstallation> discoveredInstallations = new ArrayList<>(possibleInstallations.size());
    for (XcodeInstallation each : possibleInstallations) {
      if (each.isInstalled()) {
        XCLog.LOG.info("Xcode found in '" + each + "'");
        discoveredInstallations.add(each);
      }
    }

    if (discoveredInstallations.isEmpty()) {
      // Fake standard Xcode installation, to be used when there's actually no Xcode installation
      return Collections.singletonList(new XcodeInstallation(new File("/Applications/Xcode.app/Contents/Developer")));
    }

    return Collections.unmodifiableList(discoveredInstallations);
  }

  @NotNull
  public File getXcodeAppBaseFile(@NotNull File appPath) {
    // A child path beginning with a slash is still resolved under appPath, so Xcode.app becomes
    // Xcode.app/Contents/Developer.
    return new File(appPath, "/Contents/Developer");
  }

  @NotNull
  private static List<File> getXcodesAt(@NonNls String pathname) {
    // The whole name must match, ignoring case. Xcode.app, Xcode-beta.app and xcode_15.app match,
    // but MyXcode.app does not.
    final Pattern pattern = Pattern.compile("xcode.*\\.app", Pattern.CASE_INSENSITIVE);
    final File[] result = new File(pathname).listFiles((dir, name) -> pattern.matcher(name).matches());
    // listFiles returns null when the path is not a readable directory, which is turned into an
    // empty list.
    return result == null ? Collections.emptyList() : Arrays.asList(result);
  }

  @Contract("null,_,_-> null; !null,_,_-> !null")
  private static XcodeInstallation addUniqueInstallation(@Nullable File path,
                                                         List<XcodeInstallation> possibleInstallations,
                                                         Map<File, XcodeInstallation> added) {
    // A path seen before returns the same instance without adding it again. A new path is both
    // appended to the list and recorded in the map.
    if (path == null) return null;
    XcodeInstallation result = added.get(path);
    if (result == null) {
      result = new XcodeInstallation(path);
      possibleInstallations.add(result);
      added.put(path, result);
    }
    return result;
  }
}
