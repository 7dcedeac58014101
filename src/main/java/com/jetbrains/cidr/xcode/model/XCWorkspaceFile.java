/*
 * Models an Xcode workspace bundle. load() parses the contents XML into a tree of workspace items
 * and merges the shared and per-user settings plists. It then derives the derived-data location,
 * build location and build system type from the merged settings. Results live in volatile fields
 * that most getters return only after an RWAChecker read check, so load (itself under a write
 * check) must run before they are used. Group elements recurse into nested items, while FileRef
 * elements become leaf items.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class XCWorkspaceFile implements XCContainer, XCLoadable {
  @NonNls public static final String CONTENTS_FILE = "contents.xcworkspacedata";
  @NonNls private static final String WORKSPACE_SETTINGS_FILE = "WorkspaceSettings.xcsettings";

  @NotNull private final RWAChecker myRWAChecker = new RWAChecker();

  @NotNull private final VirtualFile myRootFile;
  @NotNull private final VirtualFile myDataFile;
  private final boolean myProjectRoot;

  /**
   * Pair of top-level items (first) and items at every depth (second), both unmodifiable; null
   * until load assigns it.
   */
  private volatile Couple<List<XCWorkspaceItem>> myRootAndAllItems;
  private volatile Plist mySettings;
  private volatile BuildLocation myBuildLocationSettings;
  private volatile DerivedDataLocation myDerivedDataLocationSettings;
  private volatile XcodeBuildSystemType myBuildSystemType;

  public XCWorkspaceFile(@NotNull VirtualFile rootFile, @NotNull VirtualFile contentsDile, boolean projectRoot) {
    myRootFile = rootFile;
    myDataFile = contentsDile;
    myProjectRoot = projectRoot;
  }

  public boolean isProjectRoot() {
    return myProjectRoot;
  }

  @Override
  @NotNull
  public VirtualFile getLoadableRootFile() {
    return getXCWorkspaceFile();
  }

  @Override
  @NotNull
  public VirtualFile getLoadableDataFile() {
    return getWorkspaceDataFile();
  }

  @NotNull
  public VirtualFile getXCWorkspaceFile() {
    return myRootFile;
  }

  @Override
  @NotNull
  public File getContainerBaseDir() {
    // The base directory is the folder holding the workspace bundle, not the bundle itself:
    // /a/App.xcworkspace gives /a.
    return new File(getXCWorkspaceFile().getPath()).getParentFile();
  }

  @Override
  @NotNull
  public File getUserDataDir() {
    return Helper.getUserDataDir(myRootFile);
  }

  @Override
  @NotNull
  public File getSharedDataDir() {
    return Helper.getSharedDataDir(myRootFile);
  }

  @NotNull
  public VirtualFile getWorkspaceDataFile() {
    return myDataFile;
  }

  @NotNull
  public List<XCWorkspaceItem> getRootItems() {
    return getRootAndAllFiles().first;
  }

  @NotNull
  public List<XCWorkspaceItem> getAllItems() {
    return getRootAndAllFiles().second;
  }

  @NotNull
  private Couple<List<XCWorkspaceItem>> getRootAndAllFiles() {
    myRWAChecker.checkRead();

    return myRootAndAllItems;
  }

  @NotNull
  public Plist getSettings() {
    myRWAChecker.checkRead();

    return mySettings;
  }

  @NotNull
  public DerivedDataLocation getDerivedDataLocationSettings() {
    myRWAChecker.checkRead();

    return myDerivedDataLocationSettings;
  }

  @TestOnly
  public void setDerivedDataLocationSettings(DerivedDataLocation derivedDataLocationSettings) {
    myDerivedDataLocationSettings = derivedDataLocationSettings;
  }

  @NotNull
  public BuildLocation getBuildLocationSettings() {
    myRWAChecker.checkRead();

    return myBuildLocationSettings;
  }

  @TestOnly
  public void setBuildLocationSettings(BuildLocation buildLocationSettings) {
    myBuildLocationSettings = buildLocationSettings;
  }

  @Override
  public void load(@NotNull final ProjectFilesChanges changes) throws IOException {
    myRWAChecker.checkWrite();

    // If parsing throws, the exception leaves load before any field is assigned, so earlier state
    // stays in place.
    myRootAndAllItems = readFiles();
    // user settings override shared ones
    Plist settings = readSharedSettings();
    // Keys present in both plists take the user value. The plist written into is the shared one,
    // which is a new Plist when its file is absent, never the EMPTY_PLIST that readSettings may
    // return.
    settings.putAll(readSettings());
    mySettings = settings;
    // These three derivations read mySettings through getSettings, so they must run after it is
    // assigned.
    myDerivedDataLocationSettings = createDerivedDataLocationSettings();
    myBuildLocationSettings = createBuildLocationSettings();
    myBuildSystemType = getBuildSystemTypeFromSettings();
  }

  @Override
  public void lock() {
    myRWAChecker.lock();
  }

  @NotNull
  private DerivedDataLocation createDerivedDataLocationSettings() {
    // A null result means the settings held nothing usable, so the default location is used.
    DerivedDataLocation defaultBuildLocationSettings = DerivedDataLocation.createFromWorkspaceSettings(getSettings());
    if (defaultBuildLocationSettings != null) {
      return defaultBuildLocationSettings;
    }
    else {
      return DerivedDataLocation.createDefault();
    }
  }

  @NotNull
  private BuildLocation createBuildLocationSettings() {
    // Tries the Workspace43 form, then the Workspace40 form, and otherwise falls back to
    // USE_APP_PREFERENCES.
    BuildLocation buildLocationSettings = BuildLocation.createFromWorkspace43Settings(getSettings());
    if (buildLocationSettings != null) {
      return buildLocationSettings;
    }
    buildLocationSettings = BuildLocation.createFromWorkspace40Settings(getSettings());
    if (buildLocationSettings != null) {
      return buildLocationSettings;
    }
    return BuildLocation.createWithType(BuildLocation.Type.USE_APP_PREFERENCES, true);
  }

  @Override
  public void checkCompatibility() {
  }

  private Couple<List<XCWorkspaceItem>> readFiles() throws IOException {
    // JDOMException is rewrapped as IOException, so callers of load see a single failure type;
    // other IOExceptions pass through unchanged.
    CharSequence text = PBXProjectFile.loadFile(myDataFile);
    try {
      final List<XCWorkspaceItem> rootFiles = new SmartList<>();
      final List<XCWorkspaceItem> allFiles = new SmartList<>();
      // Starts at the document root, whose direct children are the only ones recorded as root
      // items.
      readTree(JDOMUtil.load(text), null, rootFiles, allFiles);
      return Couple.of(Collections.unmodifiableList(rootFiles), Collections.unmodifiableList(allFiles));
    }
    catch (final JDOMException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * rootItems is non-null only at the top level, so nested items go into allItems and their
   * group's children only. A group's descendants are added before the group itself, so allItems is
   * post-order: Group G containing FileRef f gives allItems [f, G] and rootItems [G]. Elements
   * with other names are skipped along with their contents.
   */
  private void readTree(@NotNull final Element parentElement,
                        @Nullable final XCWorkspaceGroupItem parent,
                        @Nullable final Collection<XCWorkspaceItem> rootItems,
                        @NotNull final Collection<XCWorkspaceItem> allItems) {
    for (final Object eachChild : parentElement.getChildren()) {
      final Element eachElement = (Element)eachChild;
      XCWorkspaceItem item = null;
      if ("Group".equals(eachElement.getName())) {
        final XCWorkspaceGroupItem group =
          new XCWorkspaceGroupItem(this, parent, readLocation(eachElement), StringUtil.notNullize(eachElement.getAttributeValue("name")));
        readTree(eachElement, group, null, allItems);
        item = group;
      }
      else if ("FileRef".equals(eachElement.getName())) {
        item = new XCWorkspaceItem(this, parent, readLocation(eachElement));
      }

      if (item != null) {
        if (parent != null) {
          parent.addChild(item);
        }
        if (rootItems != null) {
          rootItems.add(item);
        }
        allItems.add(item);
      }
    }
  }

  @NotNull
  private static XCWorkspaceItem.Location readLocation(@NotNull Element element) {
    String location = null;
    XCWorkspaceItem.LocationType type = null;

    // attribute format is "<type>:<path>" or just "<path>"
    final String locationStr = element.getAttributeValue("location");
    if (locationStr != null) {
      String typeStr = null;
      // Splits at the first colon only, so "t:a:b" gives type string "t" and path "a:b". Without a
      // colon typeStr stays null, no type matches, and the warning below is logged.
      final int index = locationStr.indexOf(":");
      if (index == -1) {
        location = locationStr;
      }
      else {
        typeStr = locationStr.substring(0, index);
        location = locationStr.substring(index + 1);
      }

      // Matches the prefix against each LocationType name exactly; an unmatched prefix leaves type
      // null.
      for (final XCWorkspaceItem.LocationType aType : XCWorkspaceItem.LocationType.values()) {
        if (aType.getName().equals(typeStr)) {
          type = aType;
          break;
        }
      }
      if (type == null) {
        OCLog.LOG.warn("Unknown location type: " + JDOMUtil.writeElement(element));
      }
    }
    else {
      OCLog.LOG.warn("Location is not specified" + JDOMUtil.writeElement(element));
    }
    // Unmatched or missing values fall back to RELATIVE_TO_WORKSPACE and an empty path. An empty
    // path is what makes a group virtual.
    return new XCWorkspaceItem.Location(type != null ? type : XCWorkspaceItem.LocationType.RELATIVE_TO_WORKSPACE, location != null ? location : "");
  }

  @NotNull
  public XcodeBuildSystemType getBuildSystemType() {
    // Returns null before load, and unlike the other getters it does no read check.
    return myBuildSystemType;
  }

  @NotNull
  private XcodeBuildSystemType getBuildSystemTypeFromSettings() {
    Plist plist = getSettings();
    // typeName may be null; in that case nothing matches and the default type is returned.
    // Matching against enum constant names is exact and case-sensitive.
    String typeName = plist.getString("BuildSystemType");
    XcodeBuildSystemType buildSystemType = ContainerUtil.find(XcodeBuildSystemType.values(),
                                                              type -> type.name().equals(typeName));
    return buildSystemType != null ? buildSystemType : XcodeBuildSystemType.Companion.defaultBuildSystemType();
  }

  @NotNull
  private Plist readSettings() throws IOException {
    // The per-user file is at xcuserdata/<user name>.xcuserdatad/WorkspaceSettings.xcsettings
    // inside the workspace bundle.
    final File settingsFile = XCWorkspaceFile.getXCSettingsFile(new File(myRootFile.getPath()));

    Plist settings = null;
    try {
      // A missing file or an InvalidSpecException yields EMPTY_PLIST, while an IOException
      // propagates out of load.
      settings = settingsFile.isFile() ? PlistDriver.readAnyFormat(settingsFile) : null;
    }
    catch (InvalidSpecException e) {
      XCLog.LOG.debug("Ignoring user settings", e);
    }
    return settings != null ? settings : Plist.EMPTY_PLIST;
  }

  @NotNull
  private Plist readSharedSettings() throws IOException {
    // The shared copy sits in the shared data directory under the same file name as the per-user
    // one.
    final File settingsFile = new File(XCWorkspaceFile.this.getSharedDataDir(), XCWorkspaceFile.WORKSPACE_SETTINGS_FILE);
    Plist settings = null;
    try {
      settings = settingsFile.isFile() ? PlistDriver.readAnyFormat(settingsFile) : null;
    }
    catch (InvalidSpecException e) {
      XCLog.LOG.debug("Ignoring shared settings", e);
    }

    return settings != null ? settings : new Plist();
  }

  @NotNull
  private static File getXCSettingsFile(@NotNull File rootDir) {
    return new File(rootDir, "xcuserdata/" + SystemProperties.getUserName() + ".xcuserdatad/" + WORKSPACE_SETTINGS_FILE);
  }

  @Override
  public String toString() {
    return myRootFile.getName();
  }

}
