/*
 * Adds handling for two Xcode plugin extension points to the base manager: sentinel host
 * applications, grouped by platform family, and the entries that map extension points to bundle
 * identifiers. processPluginExtension is the feed for both caches, and the query methods read them
 * back.
 */
package com.jetbrains.cidr.xcode.xcspec;

import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionDebugMode;
import com.jetbrains.cidr.execution.appExtensions.ExtensionTypeInfoCache;
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo;
import com.jetbrains.cidr.execution.simulatorSupport.SentinelHostApplicationXcodeExtension;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class XcodeExtensionsManagerEx extends XcodeExtensionsManager {

  private final Map<String, List<SentinelHostApplicationXcodeExtension>> mySentinelHostApplicationXcodeExtensionMap = new HashMap<>();
  private final ExtensionTypeInfoCache myExtensionTypeInfoCache = new ExtensionTypeInfoCache();

  public XcodeExtensionsManagerEx() {
    // init() runs after the field initializers, so the sentinel map and the type-info cache
    // already exist when it is called.
    super(false);
    init();
  }

  @Override
  protected @Nullable Boolean processPluginExtension(@NotNull String point, @NotNull Dictionary extensionDictionary, @NotNull File xcPluginDataFile) {
    // A non-null answer from the superclass means the base manager recognized the point, and it
    // wins. Null means "not mine", which this override also returns for points it does not know,
    // so the caller can tell handled points from unknown ones.
    Boolean result = super.processPluginExtension(point, extensionDictionary, xcPluginDataFile);
    if (result != null) {
      return result;
    }

    try {
      return switch (point) {
        case "Xcode.IDEKit.ExtensionSentinelHostApplications" -> {
          cacheXCSentinelHostApplicationExtensionInfo(extensionDictionary);
          yield true;
        }
        case "Xcode.IDEKit.ExtensionPointIdentifierToBundleIdentifier" -> {
          myExtensionTypeInfoCache.cacheXcodeExtensionEntry(extensionDictionary);
          yield true;
        }
        default -> null;
      };
    }
    catch (InvalidSpecException e) {
      // an invalid entry is logged and the extension is still treated as handled
      XCLog.LOG.warn(e);
      return true;
    }
  }

  public static @NotNull XcodeExtensionsManagerEx getInstance() {
    // The shared manager instance is cast, so this only works when that instance is this subclass.
    return (XcodeExtensionsManagerEx)XcodeExtensionsManager.getInstance();
  }

  public @NotNull List<HostApplicationInfo> getSentinelHostAppsInfoList(@NotNull @NonNls String platformFamily)  {
    List<SentinelHostApplicationXcodeExtension> extensionList = mySentinelHostApplicationXcodeExtensionMap.get(platformFamily);
    if (extensionList == null) {
      return ContainerUtil.emptyList();
    }
    // The host application lists of every extension registered for the family are concatenated in
    // registration order, and an unknown family gives an empty list.
    return ContainerUtil.flatten(ContainerUtil.map(extensionList, e -> e.getHostApplicationList()));
  }

  public @NotNull ApplicationExtensionDebugMode getDebugMode(@NotNull @NonNls String platformFamilyId, @NotNull @NonNls String extensionTypeId) {
    return myExtensionTypeInfoCache.getDebugMode(platformFamilyId ,extensionTypeId);
  }

  @TestOnly
  public @Nullable String getPostLaunchActionId(@NotNull @NonNls String platformFamilyId, @NotNull @NonNls String extensionTypeId, @NotNull @NonNls String hostAppBundleId) {
    return myExtensionTypeInfoCache.getPostLaunchActionId(platformFamilyId, extensionTypeId, hostAppBundleId);
  }

  private void cacheXCSentinelHostApplicationExtensionInfo(@NotNull Dictionary extension) {
    SentinelHostApplicationXcodeExtension xcodeExtension = SentinelHostApplicationXcodeExtension.Companion.create(extension);
    // A dictionary that the factory cannot turn into an extension is skipped silently. Valid ones
    // are appended without a duplicate check, so one family can collect several extensions.
    if (xcodeExtension == null) return;
    List<SentinelHostApplicationXcodeExtension> extensionList = mySentinelHostApplicationXcodeExtensionMap.computeIfAbsent(
        xcodeExtension.getPlatformFamily(), (platformFamily) -> new SmartList<>());
    extensionList.add(xcodeExtension);
  }
}
