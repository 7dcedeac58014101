/*
 * Base type for Xcode project templates, holding a template's name, directory path, property map
 * and optional platform, with static factories that build the Xcode 3 or Xcode 4 subclasses. Icons
 * and the description are worked out lazily and cached. Subclasses supply them through
 * discoverIcon, discoverTiffIcon and buildDescription, and the constructor preloads a fallback
 * icns from the Xcode application bundle. populate and iterateOptions also throw
 * UnsupportedOperationException here, so each concrete template has to override them;
 * iterateOptions reports options one at a time to an OptionConsumer.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.Icns;
import com.jetbrains.cidr.Xcode;
import com.jetbrains.cidr.frameworks.ApplePlatform;
import com.jetbrains.cidr.frameworks.AppleSdkManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeProjectTemplate extends XcodeTemplate {
  protected static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.frameworks.XcodeProjectTemplate");

  public static final String PRODUCT_PATH = "productPath";

  private String myName;
  private String myPath;
  private Map<String, Object> myProps;
  private String myDescription;
  private ApplePlatform myPlatform;
  private Icon myIcon;
  private Icon myBiggerIcon;

  /**
   * myIcns holds the icns last found by discoverIcon. getIcon and getBiggerIcon share it and reset
   * it to null when that lookup gives no icon. myDefaultIcns is the fallback loaded in the
   * constructor, or null.
   */
  private Icns myIcns;
  private Icns myDefaultIcns;

  public XcodeProjectTemplate(@NotNull String name, @NotNull String path,
                              @Nullable Map<String, Object> props,
                              @Nullable ApplePlatform platform) {
    myName = name;
    myPath = path;
    myProps = props;
    myPlatform = platform;
    // Tries the project icon in the Xcode bundle, then the document icon. If neither file exists
    // the fallback stays null and the icon getters use empty icons.
    try {
      myDefaultIcns = Icns.read(Xcode.getApplicationFilePath() + "/Contents/Resources/xcode-project_Icon.icns");
    } catch (FileNotFoundException e) {
      try {
        myDefaultIcns = Icns.read(Xcode.getApplicationFilePath() + "/Contents/Resources/docicon.icns");
      } catch (FileNotFoundException ex) {
        myDefaultIcns = null;
      }
    }
  }

  /**
   * Adds a latest-SDK version macro. An iOS platform puts its own version under latest_iphoneos;
   * any other type puts the default SDK's version string under latest_macosx. A null platform adds
   * nothing.
   */
  protected static void addPlatformVersionInfo(@Nullable ApplePlatform platform, @NotNull Map<String, String> macros) {
    if (platform == null) {
      return;
    }
    switch (platform.getType()) {
      case IOS:
        macros.put("latest_iphoneos", platform.getVersion());
        break;
      default:
        macros.put("latest_macosx", AppleSdkManager.getInstance().getDefaultSdk().getVersionString());
        break;
    }
  }

  @Override
  @Nullable
  public Icon getIcon() {
    // Resolved once and cached. The order is the ICON_16 image from discoverIcon's icns, then the
    // small TIFF icon, then the default icns at ICON_16, then an empty ICON_16 icon. A
    // FileNotFoundException from discoverIcon moves on to the TIFF step.
    if (myIcon == null) {
      try {
        myIcns = discoverIcon();
        myIcon = myIcns != null ? myIcns.findIcon(Icns.Type.ICON_16, null) : null;
      }
      catch (FileNotFoundException e) {
        myIcns = null;
      }

      if (myIcon == null) {
        myIcns = null;
        myIcon = discoverTiffIcon(false);

        if (myIcon == null) {
          myIcon = myDefaultIcns != null ? myDefaultIcns.findIconDefault(Icns.Type.ICON_16) : Icns.Type.ICON_16.getEmptyIcon();
        }
      }
    }
    return myIcon;
  }

  @Override
  @Nullable
  public Icon getBiggerIcon() {
    // Same fallback chain as getIcon, at ICON_32 size, asking discoverTiffIcon for the big
    // variant.
    if (myBiggerIcon == null) {
      try {
        myIcns = discoverIcon();
        myBiggerIcon = myIcns != null ? myIcns.findIcon(Icns.Type.ICON_32, null) : null;
      }
      catch (FileNotFoundException e) {
        myIcns = null;
      }

      if (myBiggerIcon == null) {
        myIcns = null;
        myBiggerIcon = discoverTiffIcon(true);

        if (myBiggerIcon == null) {
          myBiggerIcon = myDefaultIcns != null ? myDefaultIcns.findIconDefault(Icns.Type.ICON_32) : Icns.Type.ICON_32.getEmptyIcon();
        }
      }
    }
    return myBiggerIcon;
  }

  @NotNull
  public String getCategoryName() {
    // Name of the directory that contains the template path: for /T/Application/MyApp the category
    // is Application. The path must have a parent directory.
    return new File(getPath()).getParentFile().getName();
  }

  @Nullable
  public ApplePlatform getPlatform() {
    return myPlatform;
  }

  @Override
  @Nullable
  public String getDescription() {
    // buildDescription runs only on the first call. A null result is cached as an empty string, so
    // it is not rebuilt.
    if (myDescription == null) {
      myDescription = buildDescription();
      myDescription = myDescription == null ? "" : myDescription;
    }
    return myDescription;
  }

  @Nullable
  protected String buildDescription() {
    throw new UnsupportedOperationException("Implement me!");
  }

  @Nullable
  protected Icns discoverIcon() throws FileNotFoundException {
    throw new UnsupportedOperationException("Implement me!");
  }

  @Nullable
  protected Icon discoverTiffIcon(boolean big) {
    // No TIFF icon by default, which sends the icon getters on to the default icns.
    return null;
  }

  public static XcodeProjectTemplate createXcode3Template(@NotNull File plistFile,
                                                          @Nullable Map<String, Object> props,
                                                          @Nullable ApplePlatform platform) {
    // An Xcode 3 template's path is the directory containing its plist file.
    return new Xcode3ProjectTemplate(plistFile.getParent(), props, platform);
  }

  public static XcodeProjectTemplate createXcode4Template(@NotNull File dir,
                                                          @NotNull Map<String, Object> props,
                                                          @NotNull Map<String, Pair<File, Map<String, Object>>> templateMap,
                                                          @NotNull Map<String, List<String>> extensionMap,
                                                          @Nullable ApplePlatform platform) {
    // Xcode 4 templates are rooted at dir and also receive the template and extension maps.
    return new Xcode4ProjectTemplate(dir.getPath(), props, templateMap, extensionMap, platform);
  }

  @Override
  @Nullable
  public String populate(@NotNull Map<String, Object> values, @Nullable Project project) {
    throw new UnsupportedOperationException("Implement me!");
  }

  public String getPath() {
    return myPath;
  }

  @NotNull
  public Map<String, Object> getProps() {
    // Props that were never given come back as an empty map rather than null.
    final Map map = myProps == null ? Collections.emptyMap() : myProps;
    if (map == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/cidr/xcode/templates/XcodeProjectTemplate.getProps must not return null");
    }
    return map;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    String myName = this.myName;
    if (myName == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/cidr/xcode/templates/XcodeProjectTemplate.getDisplayName must not return null");
    }
    return myName;
  }

  /**
   * Receives one template option per call: its kind, name, optional title, current and default
   * values, choice list, description, whether it can change or be copied, and what it is relative
   * to.
   */
  public interface OptionConsumer {
    void consume(@NotNull Type type, @NotNull String name, @Nullable String title, @Nullable Object value, @Nullable Object defaultValue,
                 @Nullable List<String> choices, @Nullable String description, boolean canChange, boolean canCopy,
                 @Nullable String relativeTo);

    enum Type {
      TEXT,
      CHECKBOX,
      POPUP,
      STATIC
    }
  }

  public void iterateOptions(@NotNull OptionConsumer consumer) {
    throw new UnsupportedOperationException("Implement me!");
  }

  @Override
  public String toString() {
    // Any place that turns a template into a string, such as a list renderer, shows its display
    // name.
    return getDisplayName();
  }
}
