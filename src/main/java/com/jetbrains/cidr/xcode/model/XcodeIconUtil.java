/*
 * Chooses Swing icons for Xcode project-model elements: groups, project files and targets. Group
 * icons depend only on whether the group is the main group or a virtual one. Native target icons
 * come from the target's Apple product type and are computed once per target through a lazy key,
 * then reused. Other target kinds get the generic target icon.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.util.IconUtil;
import com.jetbrains.cidr.AppCodeGroupIcons;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleProductType;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;

import icons.AppcodeIcons;
import icons.CidrProjectModelIcons;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class XcodeIconUtil {
  @NotNull
  static Icon getGroupIcon(boolean isVirtual) {
    Icon icon = isVirtual ? AppCodeGroupIcons.VIRTUAL_GROUP_CLOSED_ICON : AppCodeGroupIcons.GROUP_CLOSED_ICON;
    return icon;
  }

  public static Icon getIcon(@NotNull final PBXGroup group, @Iconable.IconFlags final int flags) {
    // The main group is shown with the project icon instead of a folder icon. The flags argument
    // is not used here.
    return group.isMainGroup() ?
           AppcodeIcons.AppCodeProject : getGroupIcon(group.isVirtual());
  }

  public static Icon getIcon(@NotNull final PBXProjectFile projectFile, @Iconable.IconFlags final int flags) {
    // Uses the icon of the underlying .xcodeproj file, passing the flags through to IconUtil.
    return IconUtil.getIcon(projectFile.getXcodeProjFile(), flags, projectFile.getProject());
  }

  public static Icon getIcon(@NotNull PBXTarget target) {
    if (!(target instanceof PBXNativeTarget)) {
      return AppcodeIcons.Target;
    }

    // NotNullLazyKey stores the computed icon in the target's user data, so
    // calculateNativeTargetIcon runs only the first time each target is asked.
    return NATIVE_TARGET_ICON.getValue((PBXNativeTarget) target);
  }

  @NotNull
  private static Icon calculateNativeTargetIcon(@NotNull PBXNativeTarget nativeTarget) {
    // macOS is checked before iOS, and the first recognised prefix found for either platform wins.
    final List<ApplePlatform.Type> typesToCheck = Arrays.asList(ApplePlatform.Type.MACOS, ApplePlatform.Type.IOS);
    for (ApplePlatform.Type type : typesToCheck) {
      ApplePlatform platform = AppleSdkManager.getInstance().findPlatformByType(type);

      // Walks from the target's product type up through its base types until one has a known icon
      // prefix. For example, a derived product type with no listed prefix can still get the
      // application icon from a base type with prefix "TargetApp".
      for (AppleProductType productType = nativeTarget.getProductType(platform);
           productType != null;
           productType = productType.getBaseType()) {
        String iconNamePrefix = productType.getIconNamePrefix();

        if ("TargetApp".equals(iconNamePrefix)) {
          return AppcodeIcons.Application;
        }
        else if ("TargetExecutable".equals(iconNamePrefix)) {
          return AllIcons.FileTypes.Any_type;
        }
        else if ("TargetLibrary".equals(iconNamePrefix)) {
          return AppcodeIcons.Library;
        }
        else if ("TargetFramework".equals(iconNamePrefix)) {
          return CidrProjectModelIcons.Framework;
        }
        else if ("TargetPlugin".equals(iconNamePrefix)) {
          return AppcodeIcons.Plugin;
        }
        else if ("AppExtension".equals(iconNamePrefix)) {
          return AppcodeIcons.ExtensionRunConfiguration;
        }
      }
    }

    // Reached when neither platform yields a recognised prefix anywhere in the base-type chain.
    return AppcodeIcons.Target;
  }

  @NotNull private static final NotNullLazyKey<Icon, PBXNativeTarget> NATIVE_TARGET_ICON =
    NotNullLazyKey.create("NATIVE_TARGET_ICON", XcodeIconUtil::calculateNativeTargetIcon);

}
