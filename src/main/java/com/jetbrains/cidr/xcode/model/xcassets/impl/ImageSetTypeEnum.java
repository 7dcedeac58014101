/*
 * Defines the kinds of asset-catalog image sets. Each kind is tied to a directory extension, an
 * action name and a dialog title. Each kind also turns one image entry's properties into localized
 * labels. Properties are read through ImagePropertiesHolder string and bool lookups, and the text
 * comes from AppCodeBundle messages. Most constants share the default display-name, scale,
 * template and data logic, and override only the parts where their entries differ. No state
 * changes after construction; SIZE_PATTERN is shared by the app-icon size parsing.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.xcassets.ImagePropertiesHolder;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetData;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetTypeInfo;
import com.jetbrains.cidr.xcode.model.xcassets.impl.templates.Templates;

import java.util.Collections;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ImageSetTypeEnum implements ImageSetType {
  /**
   * Image-set entries are named by idiom alone, and their scale is prefixed by a watch
   * screen-width label when one applies. For example, screen-width "<=145" with scale "2x" gives
   * the 38mm message, then " 2x".
   */
  IMAGE_SET(AppCodeBundle.messagePointer("action.image.set.text"),
            AppCodeBundle.messagePointer("dialog.title.new.image.set"), "imageset") {
    @Override
    public @NotNull String getDisplayName(@NotNull ImagePropertiesHolder provider) {
      return getIdiomDisplayString(provider);
    }

    @Override
    public @NotNull String getScaleString(@NotNull ImagePropertiesHolder provider) {
      String retinaString = super.getScaleString(provider);

      String screenWidthString = getScreenWidthString(provider);
      if (screenWidthString == null) {
        return retinaString;
      }
      else {
        return screenWidthString + " " + retinaString;
      }
    }
  },

  /**
   * Icon sets get empty template info and read their directory through IconSetData instead of the
   * JSON-based data used by default.
   */
  ICON_SET(AppCodeBundle.messagePointer("action.os.x.icon.text"),
           AppCodeBundle.messagePointer("dialog.title.new.os.x.icon"), "iconset") {

    @Override
    public @NotNull ImageSetTypeInfo getInfo(@NotNull Project project) {
      return new ImageSetTypeInfo(Collections.emptyList(), MultiMap.createLinked());
    }

    @Override
    public @NotNull ImageSetData dataForDirectory(@NotNull PsiDirectory directory) {
      return new IconSetData(this, directory);
    }
  },

  /**
   * Launch images keep every default: the composed display name, Templates info and JsonSetData.
   */
  LAUNCH_IMAGE(AppCodeBundle.messagePointer("action.launch.image.text"),
               AppCodeBundle.messagePointer("dialog.title.new.launch.image"), "launchimage"),
  @NonNls APP_ICON(AppCodeBundle.messagePointer("action.app.icon.text"),
           AppCodeBundle.messagePointer("dialog.title.new.app.icon"), "appiconset") {
    @Override
    public @NotNull String getDisplayName(@NotNull ImagePropertiesHolder provider) {
      // The unassigned flag wins over idiom and size, so an unassigned slot is labelled only as
      // unassigned.
      String unassigned = provider.getBool("unassigned") ? AppCodeBundle.message("unassigned") : null;
      return unassigned != null ? unassigned : getIconTypeDisplayString(provider);
    }

    private @NotNull @NlsSafe String getIconTypeDisplayString(@NotNull ImagePropertiesHolder provider) {
      final String idiom = provider.getString("idiom");
      final String sizeString = provider.getString("size");
      // parseSize yields a dimension only for square sizes, so a non-square or malformed size
      // falls back to the idiom label plus the raw size text.
      final String size = parseSize(sizeString);

      if (size == null) {
        // For example, idiom "iphone" with size "20x30" gives the iPhone label, then " 20x30". An
        // empty or missing size adds nothing.
        return getIdiomDisplayString(idiom) + (StringUtil.isEmpty(sizeString) ? "" : " " + sizeString);
      }

      final String type = getIconTypeDisplayString(idiom, size);
      // An empty type drops the separator, so a mac "16x16" becomes "16pt". An iphone "60x60"
      // becomes the iPhone app message, then " - 60pt".
      return (type.isEmpty() ? "" : type + " - ") + size + "pt";
    }

    // Maps idiom and point size to a known icon role. Sizes outside a switch fall through to the
    // plain idiom label, so only mac returns an empty string.
    private @NotNull @Nls String getIconTypeDisplayString(@Nullable String idiom, @NotNull String size) {
      if ("iphone".equals(idiom)) {
        switch (size) {
          case "57":
            return AppCodeBundle.message("iphone.app.ios.5.6"); //57x57
          case "29":
            return AppCodeBundle.message("iphone.spotlight.ios.5.6.settings"); //29x29
          case "40":
            return AppCodeBundle.message("iphone.spotlight"); // 40x40
          case "60":
            return AppCodeBundle.message("iphone.app"); //60x60
        }
      }
      else if ("ipad".equals(idiom)) {
        switch (size) {
          case "72":
            return AppCodeBundle.message("ipad.app.ios.5.6"); //72x72
          case "76":
            return AppCodeBundle.message("ipad.app"); //76x76
          case "83.5":
            return AppCodeBundle.message("ipad.pro.app"); //83.5x83.5
          case "50":
            return AppCodeBundle.message("ipad.spotlight.ios.5.6"); //50x50
          case "29":
            return AppCodeBundle.message("ipad.settings"); //29x29
          case "40":
            return AppCodeBundle.message("ipad.spotlight"); //40x40
        }
      }
      else if ("mac".equals(idiom)) {
        // The empty string tells the caller to show the size alone, with no role and no dash.
        return "";
      }
      else if ("watch".equals(idiom)) {
        switch (size) {
          case "44":
            return AppCodeBundle.message("apple.watch.long.look");
          case "86":
            return AppCodeBundle.message("apple.watch.short.look");
          case "98":
            return AppCodeBundle.message("apple.watch.short.look");
          case "29":
            return AppCodeBundle.message("apple.watch.companion.settings");
          case "40":
            return AppCodeBundle.message("apple.watch.home.screen");
          case "24":
            return AppCodeBundle.message("apple.watch.notification.center");
          case "27.5":
            return AppCodeBundle.message("apple.watch.notification.center");
        }
      }

      // Reached for unmatched sizes and for idioms with no switch, including null, which yields
      // the unknown label.
      return getIdiomDisplayString(idiom);
    }

    // Returns the width only when the whole string is WxH with both parts textually equal. For
    // example, "29x29" gives "29", while "29x29.0" and "29x30" give null.
    private @Nullable @NlsSafe String parseSize(@Nullable String sizeString) {
      if (sizeString == null) return null;

      final Matcher matcher = SIZE_PATTERN.matcher(sizeString);

      if (!matcher.find()) {
        return null;
      }

      final String width = matcher.group(1);
      final String height = matcher.group(3);

      if (!width.equals(height)) {
        return null;
      }

      return width;
    }
  };

  /**
   * Anchored to the full string; group 1 is the width and group 3 the height, each digits with an
   * optional decimal fraction captured by the unused groups 2 and 4.
   */
  private static final Pattern SIZE_PATTERN = Pattern.compile("^(\\d+(\\.\\d+)?)x(\\d+(\\.\\d+)?)$");

  ImageSetTypeEnum(@NotNull Supplier<@NlsActions.ActionText String> actionName,
                   @NotNull Supplier<@NlsContexts.DialogTitle String> dialogTitle,
                   @NotNull @NonNls final String extension) {
    // The message suppliers are kept unresolved, so the text is looked up only when a caller asks
    // for it.
    myActionName = actionName;
    myDialogTitle = dialogTitle;
    myExtension = extension;
  }

  private final @NotNull Supplier<@NotNull @NlsActions.ActionText String> myActionName;
  private final @NotNull Supplier<@NotNull @NlsContexts.DialogTitle String> myDialogTitle;
  private final @NotNull @NonNls String myExtension;

  @Override
  public @NotNull String getExtension() {
    return myExtension;
  }

  @Override
  public @NotNull @NlsSafe String getDisplayName(@NotNull ImagePropertiesHolder spec) {
    StringBuilder sb = new StringBuilder();
    sb.append(getIdiomDisplayString(spec));

    String orientation = getOrientationDisplayString(spec);
    if (orientation != null) {
      sb.append(" ").append(orientation);
    }

    String extent = getExtentDisplayString(spec);
    if (extent != null) {
      sb.append(" ").append(extent);
    }

    String miniVersion = getVersionDisplayString(spec);
    if (miniVersion != null) {
      sb.append(" ").append(miniVersion);
    }

    return sb.toString();
  }

  @Override
  public @NotNull ImageSetTypeInfo getInfo(@NotNull Project project) {
    return Templates.forType(this, project);
  }

  @Override
  public @NotNull String getScaleString(@NotNull ImagePropertiesHolder provider) {
    // Subtype takes precedence over scale. Known device subtypes become localized labels, and an
    // unknown subtype is shown verbatim.
    String subtype = provider.getString("subtype");

    if (subtype == null) {
      subtype = provider.getString("scale");
    }
    else if ("retina4".equals(subtype)) {
      subtype = AppCodeBundle.message("retina.4");
    }
    else if ("667h".equals(subtype)) {
      subtype = AppCodeBundle.message("retina.hd.4.7");
    }
    else if ("736h".equals(subtype)) {
      subtype = AppCodeBundle.message("retina.hd.5.5");
    }
    else if ("38mm".equals(subtype)) {
      subtype = AppCodeBundle.message("38mm.2x");
    }
    else if ("42mm".equals(subtype)) {
      subtype = AppCodeBundle.message("42mm.2x");
    }

    // When neither subtype nor scale is present, the 1x label is used.
    return subtype != null ? subtype : AppCodeBundle.message("1x");
  }

  private static @Nullable @NlsSafe String getOrientationDisplayString(@NotNull ImagePropertiesHolder provider) {
    // tv entries never show an orientation.
    if ("tv".equals(provider.getString("idiom"))) {
      return null;
    }

    String o = provider.getString("orientation");
    return o == null ? null : StringUtil.capitalize(o);
  }

  private static @Nullable @Nls String getVersionDisplayString(@NotNull ImagePropertiesHolder provider) {
    @NlsSafe String version = provider.getString("minimum-system-version");
    
    // Versions 7.0 and 9.0 are left out of names. A missing version is labelled as iOS 5/6, and
    // any other value is shown as written.
    if ("7.0".equals(version) || "9.0".equals(version)) {
      return null;
    }
    return version == null ? AppCodeBundle.message("ios.5.6") : version;
  }

  private static @NotNull @Nls String getIdiomDisplayString(@NotNull ImagePropertiesHolder provider) {
    String idiom = provider.getString("idiom");
    return getIdiomDisplayString(idiom);
  }

  private static @NotNull @Nls String getIdiomDisplayString(@Nullable @NlsSafe String idiom) {
    if ("iphone".equals(idiom)) {
      return AppCodeBundle.message("iphone");
    }

    if ("ipad".equals(idiom)) {
      return AppCodeBundle.message("ipad");
    }

    if ("mac".equals(idiom)) {
      return AppCodeBundle.message("mac");
    }

    if ("watch".equals(idiom)) {
      return AppCodeBundle.message("apple.watch");
    }

    if ("tv".equals(idiom)) {
      return AppCodeBundle.message("apple.tv");
    }
    
    if ("car".equals(idiom)) {
      return AppCodeBundle.message("carplay");
    }

    // Every idiom compared above has its own localized label. Any other non-null idiom is shown
    // raw.
    if ("universal".equals(idiom)) {
      return AppCodeBundle.message("universal");
    }

    return idiom == null ? AppCodeBundle.message("unknown.upper.case") : idiom;
  }

  private static @Nls String getExtentDisplayString(@NotNull ImagePropertiesHolder spec) {
    String extent = spec.getString("extent");
    // Only the to-status-bar extent gets a label; any other extent, or none, adds nothing to the
    // name.
    if ("to-status-bar".equals(extent)) {
      return AppCodeBundle.message("without.status.bar");
    }

    return null;
  }
  
  private static @Nullable @Nls String getScreenWidthString(@NotNull ImagePropertiesHolder provider) {
    String width = provider.getString("screen-width");
    // Only these two exact width strings are recognized. Anything else, including null, returns
    // null, so IMAGE_SET shows just the scale.
    if ("<=145".equals(width)) {
      return AppCodeBundle.message("38mm");
    }
    if (">145".equals(width)) {
      return AppCodeBundle.message("42mm");
    }
    
    return null;
  }

  @Override
  public @NotNull ImageSetData dataForDirectory(@NotNull PsiDirectory directory) {
    // The default for every constant except ICON_SET.
    return new JsonSetData(this, directory);
  }

  @Override
  public @NotNull Supplier<@NotNull @NlsActions.ActionText String> getDynamicActionName() {
    // Returns the supplier itself, so callers resolve the action text lazily.
    return myActionName;
  }

  @Override
  public @NotNull String getDialogTitle() {
    // The title is resolved on each call.
    return myDialogTitle.get();
  }
}
