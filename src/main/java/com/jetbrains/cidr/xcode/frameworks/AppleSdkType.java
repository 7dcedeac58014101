/*
 * Defines an IDE SDK type for Apple platform SDK bundles. A home directory is accepted only if its
 * name ends in ".sdk" and it contains SDKSettings.plist, and that plist also supplies the version
 * and the display name. setupSdkPaths adds usr/include and the framework header directories as
 * class roots through one SdkModificator, which is committed once at the end. No additional data
 * is offered for editing or written out.
 */
package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.projectRoots.AdditionalDataConfigurable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkModel;
import com.intellij.openapi.projectRoots.SdkModificator;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppleSdkType extends SdkType {
  @NotNull
  public static AppleSdkType getInstance() {
    return findInstance(AppleSdkType.class);
  }

  public AppleSdkType() {
    super(AppleSdkType.class.getName());
  }

  @Override
  public String suggestHomePath() {
    return Xcode.getBaseFile().getPath();
  }

  @Override
  public boolean isValidSdkHome(String path) {
    // A trailing slash is trimmed so that "/x/iPhoneOS.sdk/" becomes "/x/iPhoneOS.sdk" and still
    // passes the ".sdk" suffix check.
    path = StringUtil.trimEnd(path, "/");
    return path.endsWith(".sdk") && getSettingsPlistFile(path).exists();
  }

  private static File getSettingsPlistFile(String path) {
    return new File(new File(path), "SDKSettings.plist");
  }

  @Override
  public String getVersionString(String sdkHome) {
    File plistFile = getSettingsPlistFile(sdkHome);
    if (plistFile.exists()) {
      Plist plist = PlistDriver.readAnyFormatSafe(plistFile);
      // A null plist, or a plist without a Version key, falls through to the localized "unknown"
      // message, just as a missing plist file does.
      String versionString = plist == null ? null : plist.getString("Version");
      if (versionString != null) {
        return versionString;
      }
    }
    return AppCodeBundle.message("version.unknown");
  }

  @Override
  public void setupSdkPaths(@NotNull Sdk sdk) {
    final SdkModificator mod = sdk.getSdkModificator();

    // If the home path does not resolve in the local file system, no roots are added, but
    // commitChanges still runs below.
    final VirtualFile base = LocalFileSystem.getInstance().findFileByPath(sdk.getHomePath());
    if (base != null) {
      final VirtualFile usr = base.findFileByRelativePath("usr/include");
      if (usr != null) {
        mod.addRoot(usr, OrderRootType.CLASSES);
      }

      // A default framework path that is absent under the home yields null, and processFrameworks
      // ignores null.
      for (String path : AppleSdk.DEFAULT_FRAMEWORK_PATHS) {
        final VirtualFile frameworks = base.findFileByRelativePath(path);
        processFrameworks(mod, frameworks);
      }
    }

    // Roots are collected first and committed in one step, so the SDK is updated once rather than
    // once for each root.
    mod.commitChanges();
  }

  private static void processFrameworks(final SdkModificator mod, @Nullable final VirtualFile frameworks) {
    if (frameworks == null) {
      return;
    }
    VfsUtilCore.visitChildrenRecursively(frameworks, new VirtualFileVisitor<Void>() {
      @NonNls
      private static final String FRAMEWORKS = "Frameworks";

      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        // Any entry not named Frameworks (case-insensitive), such as Foundation.framework, has its
        // Headers and PrivateHeaders children added. A Frameworks directory adds nothing itself;
        // its bundles are handled when they are visited in turn, e.g.
        // Foundation.framework/Frameworks/X.framework/Headers.
        if (!FRAMEWORKS.equalsIgnoreCase(file.getName())) {
          VirtualFile headers = file.findChild("Headers");
          if (headers != null) {
            mod.addRoot(headers, OrderRootType.CLASSES);
          }
          VirtualFile privateHeaders = file.findChild("PrivateHeaders");
          if (privateHeaders != null) {
            mod.addRoot(privateHeaders, OrderRootType.CLASSES);
          }
        }
        // Returning true keeps the walk descending, within the children that getChildrenIterable
        // allows.
        return true;
      }

      // Inside a framework only its nested Frameworks directory is visited; null keeps the default children
      @Nullable
      @Override
      public Iterable<VirtualFile> getChildrenIterable(@NotNull VirtualFile file) {
        if (!FRAMEWORKS.equalsIgnoreCase(file.getName())) {
          final VirtualFile frameworks = file.findChild(FRAMEWORKS);
          return frameworks != null ? Collections.singletonList(frameworks) : ContainerUtil.emptyList();
        }
        return null;
      }
    });
  }

  @NotNull
  @Override
  public String suggestSdkName(@Nullable String currentSdkName, String sdkHome) {
    // Names are chosen in this order: the plist DisplayName, then the folder name without ".sdk"
    // ("MacOSX.sdk" gives "MacOSX"), then currentSdkName. requireNonNull throws if that last
    // fallback is null.
    File plistFile = getSettingsPlistFile(sdkHome);
    if (plistFile.exists()) {
      Plist plist = PlistDriver.readAnyFormatSafe(plistFile);
      String displayName = plist == null ? null : plist.getString("DisplayName");
      if (displayName != null) {
        return displayName;
      }
    }

    File basedir = new File(sdkHome);
    String basedirName = basedir.getName();
    if (basedirName.endsWith(".sdk")) {
      return basedirName.substring(0, basedirName.length() - ".sdk".length());
    }
    return Objects.requireNonNull(currentSdkName);
  }

  @Override
  @Nullable
  public AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel, @NotNull SdkModificator sdkModificator) {
    // Returning null means there is no extra settings panel. saveAdditionalData writes nothing
    // into the element.
    return null;
  }

  @Override
  public void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return AppCodeBundle.message("sdk.type.name");
  }
}
