/*
 * Models an Xcode project template as a display name, a path and a property map, and supplies what
 * a template picker shows: a category taken from the parent folder name, a description built once,
 * an icon, and version macros for a target platform. Subclasses define how related templates are
 * visited through processRecursively. getAssociatedTargetSpec walks those templates for the first
 * AssociatedTargetSpecification value. The static factory builds an Xcode4ProjectTemplate from a
 * template directory plus lookup maps for templates and extensions.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Processor;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XcodeProjectTemplate extends XcodeTemplate<XcodeProjectTemplate.OptionConsumer> {
  protected static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.xcode.frameworks.XcodeProjectTemplate");

  @NonNls public static final String __PROJECT__ = "__PROJECT__";
  @NonNls public static final String __ASSOCIATEDTARGET__ = "__ASSOCIATEDTARGET__";

  public static final String PRODUCT_PATH = "productPath";
  public static final String PRODUCT_NAME = "productName";

  /**
   * Callback given one option at a time: its kind, caption, optional id, default and current
   * value, choice list, value name, good and required flags, label, and the macro map and plist in
   * effect.
   */
  public interface OptionConsumer {
    enum Type {
      TEXT, CHECKBOX, POPUP, STATIC
    }

    void consume(@NotNull Type type,
                 @NotNull String caption,
                 @Nullable String id,
                 @Nullable Object def,
                 @Nullable Object value,
                 @Nullable List<String> values,
                 @Nullable String valueName,
                 boolean good,
                 boolean required,
                 @Nullable String label,
                 @NotNull Map<String, String> macros,
                 @Nullable Plist plist);
  }

  private String myName;
  private String myPath;
  private Map<String, Object> myProps;
  private String myDescription;

  /**
   * props may be null; getProps then hands out an empty map instead.
   */
  public XcodeProjectTemplate(@NotNull String name, @NotNull String path, @Nullable Map<String, Object> props) {
    myName = name;
    myPath = path;
    myProps = props;
  }

  /**
   * Adds "latest_*" version macros for the given platform and does nothing for null. Watch, iOS
   * and tvOS use the platform's own version, while any other type falls through to the default
   * SDK's version string under latest_macosx.
   */
  protected static void addPlatformVersionInfo(@Nullable ApplePlatform platform, @NonNls @NotNull Map<String, String> macros) {
    if (platform == null) {
      return;
    }

    switch (platform.getType()) {
      case WATCH:
        macros.put("latest_watchos", platform.getVersion());

        // A watch template also gets latest_iphoneos from the installed iOS platform; if none is
        // found, only a warning is logged and the macro stays unset.
        ApplePlatform iosPlatform = AppleSdkManager.getInstance().findPlatformByType(ApplePlatform.Type.IOS);
        if (iosPlatform != null) {
          macros.put("latest_iphoneos", iosPlatform.getVersion());
        } else {
          XCLog.LOG.warn("iOS platform not found");
        }
        break;

      case IOS:
        macros.put("latest_iphoneos", platform.getVersion());
        break;

      case TVOS:
        macros.put("latest_appletvos", platform.getVersion());
        break;

      default:
        AppleSdk defaultSdk = AppleSdkManager.getInstance().getDefaultSdk();
        if (defaultSdk != null) {
          macros.put("latest_macosx", defaultSdk.getVersionString());
        } else {
          XCLog.LOG.warn("Default SDK not found");
        }
        break;
    }
  }

  @Override
  @Nullable
  protected Icon getDefaultIcon() {
    // First tries the project icon inside the Xcode application bundle, taking a representation 96
    // to 511 pixels wide. Failing that, it asks the system for the icon of the project file
    // extension; the name "temp" only carries that extension.
    Icon templateIcon = getImageFromFile(new File(Xcode.getApplicationFilePath(), "/Contents/Resources/xcode-project_Icon.icns"), MIN_WIDTH, MAX_WIDTH);
    return templateIcon != null ? templateIcon : getIconForFileType(new File("temp." + XcodeProjFileType.INSTANCE.getDefaultExtension()), MIN_WIDTH, MAX_WIDTH);
  }

  @NotNull
  public String getCategoryName() {
    // The parent folder name is the category, with "--" turned into "/", so a folder
    // "iOS--Application" gives "iOS/Application".
    @NonNls String name = new File(getPath()).getParentFile().getName();
    name = name.replace("--", "/");
    return name;
  }

  @NotNull
  @Override
  public String getDescription() {
    // Built once and cached; a null from buildDescription becomes "", so it is not rebuilt on
    // later calls.
    if (myDescription == null) {
      myDescription = StringUtil.notNullize(buildDescription());
    }
    return myDescription;
  }

  @Nullable
  protected abstract String buildDescription();

  public static XcodeProjectTemplate createXcode4Template(@NotNull File dir,
                                                          @NotNull Map<String, Object> props,
                                                          @NotNull Map<String, Pair<File, Map<String, Object>>> templateMap,
                                                          @NotNull Map<String, List<String>> extensionMap) {
    return new Xcode4ProjectTemplate(dir.getPath(), props, templateMap, extensionMap);
  }

  public String getPath() {
    return myPath;
  }

  @NotNull
  @NonNls
  public Map<String, Object> getProps() {
    Map<String, Object> map = myProps == null ? Collections.emptyMap() : myProps;
    return map;
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return myName;
  }

  public abstract void processRecursively(@NotNull Processor<XcodeProjectTemplate> walker);

  @Nullable
  public Plist getAssociatedTargetSpec() {
    // Ref holds the first spec found; returning false from the processor stops the walk, so later
    // templates are not examined.
    final Ref<Object> res = Ref.create();

    processRecursively(new Processor<XcodeProjectTemplate>() {
      @Override
      public boolean process(XcodeProjectTemplate template) {
        Object spec = template.getProps().get("AssociatedTargetSpecification");
        if (spec == null) {
          return true;
        }
        res.set(spec);
        return false;
      }
    });
    Object assocTargetSpec = res.get();
    // A spec that is present but not a Plist yields null, the same as no spec.
    return assocTargetSpec instanceof Plist ? (Plist)assocTargetSpec : null;
  }

  @Override
  public abstract void iterateOptions(@NotNull OptionConsumer optionConsumer);
}
