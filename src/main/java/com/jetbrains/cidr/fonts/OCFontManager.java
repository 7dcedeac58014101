/*
 * Supplies lists of font names and font family names for each Apple SDK, and the application-wide
 * service caches each result. getFonts picks the source by platform: a simulator SDK is read
 * directly, and a device iOS SDK is first mapped to a simulator SDK. macOS fonts come from the
 * running system through Foundation calls. Simulator fonts are read from a font cache plist inside
 * the SDK when it exists, otherwise by running IOSFontProvider. Names beginning with a dot are
 * dropped in every path except the pre-8 plist.
 */
package com.jetbrains.cidr.fonts;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.VersionComparatorUtil;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCFontManager {
  @Nullable
  public static OCFontManager getInstance() {
    return ApplicationManager.getApplication().getService(OCFontManager.class);
  }

  /**
   * Two independent flat lists filled by the readers below, with names not grouped under their
   * families.
   */
  public static class Fonts {
    private final List<@NlsSafe String> names = new ArrayList<>();
    private final List<@NlsSafe String> familyNames = new ArrayList<>();

    public List<@NlsSafe @NotNull String> getNames() {
      return names;
    }

    public List<@NlsSafe @NotNull String> getFamilyNames() {
      return familyNames;
    }
  }

  /**
   * Also holds null results, so a failed or unsupported lookup is remembered and not repeated for
   * the same SDK.
   */
  private final Map<AppleSdk, Fonts> myCache = new HashMap<>();

  /**
   * Returns null for platforms other than iOS, iOS simulator and macOS. It also returns null for a
   * device SDK with no simulator SDK installed, and when reading simulator fonts fails.
   */
  @Nullable
  public Fonts getFonts(@NotNull AppleSdk sdk) {
    Fonts fonts = null;

    if (!myCache.containsKey(sdk)) {
      if (sdk.getPlatform().isIOSSimulator()) {
        fonts = getIOSSimulatorFonts(sdk);
      }
      else if (sdk.getPlatform().isIOS()) {
        AppleSdk simulatorSDK = getCorrespondingSimulatorSDK(sdk);
        if (simulatorSDK != null) {
          fonts = getIOSSimulatorFonts(simulatorSDK);
        }
      }
      else if (sdk.getPlatform().isMacOS()) {
        fonts = getMacOSFonts();
      }

      myCache.put(sdk, fonts);
    }
    else {
      fonts = myCache.get(sdk);
    }

    return fonts;
  }

  /**
   * Prefers a simulator SDK with exactly the same version string, otherwise falls back to the
   * highest simulator version. For iOS 17.0 with simulators 16.4 and 17.2 installed it returns
   * 17.2. Returns null when no simulator SDK exists.
   */
  @Nullable
  private static AppleSdk getCorrespondingSimulatorSDK(@NotNull AppleSdk iosSdk) {
    AppleSdk latest = null;
    for (AppleSdk sdk : AppleSdkManager.getInstance().getSdks()) {
      if (sdk.getPlatform().isIOSSimulator()) {
        if (sdk.getVersionString().equals(iosSdk.getVersionString())) {
          return sdk;
        }
        if (latest == null || VersionComparatorUtil.compare(sdk.getVersionString(), latest.getVersionString()) > 0) {
          latest = sdk;
        }
      }
    }
    return latest;
  }

  @NotNull
  private static Fonts getMacOSFonts() {
    Fonts fonts = new Fonts();

    // Asks the running macOS font manager, so the result reflects the host machine, not the SDK.
    ID manager = Foundation.invoke("NSFontManager", "sharedFontManager");
    Foundation.NSArray fontsArray = new Foundation.NSArray(Foundation.invoke(manager, "availableFonts"));
    Foundation.NSArray familiesArray = new Foundation.NSArray(Foundation.invoke(manager, "availableFontFamilies"));

    for (int i = 0, l = fontsArray.count(); i < l; ++i) {
      String name = Foundation.toStringViaUTF8(fontsArray.at(i));
      if (name != null && !name.startsWith(".")) {
        fonts.names.add(name);
      }
    }

    for (int i = 0, l = familiesArray.count(); i < l; ++i) {
      String family = Foundation.toStringViaUTF8(familiesArray.at(i));
      if (family != null && !family.startsWith(".")) {
        fonts.familyNames.add(family);
      }
    }

    return fonts;
  }

  @Nullable
  private static Fonts getIOSSimulatorFonts(@NotNull AppleSdk sdk) {
    // Version 8 and later keep fonts in CGFontCache.plist, earlier ones in CTFontInfo.plist. For
    // example 7.1 compares below 8 and uses the CoreText file.
    boolean atLeast8 = StringUtil.compareVersionNumbers(sdk.getVersionString(), "8") >= 0;

    File plistFile = new File(sdk.getRoot().getPath(), atLeast8
                                                       ? "/System/Library/Fonts/CGFontCache.plist"
                                                       : "/System/Library/Frameworks/CoreText.framework/CTFontInfo.plist");

    try {
      Fonts fonts = new Fonts();
      // Without the plist, fonts are produced by running the simulator helper instead.
      if (!plistFile.exists()) {
        IOSFontProvider.collectFonts(sdk, new FontVisitor() {
          @Override
          public void startFamily(@NotNull String family) {
            if (family.startsWith(".")) return;
            fonts.familyNames.add(family);
          }

          @Override
          public void font(@NotNull String name, @NotNull String style) {
            if (name.startsWith(".")) return;
            fonts.names.add(style);
          }
        });

        return fonts;
      }

      Plist plist = PlistDriver.readAnyFormat(plistFile);

      if (atLeast8) {
        // TraitMappings maps each family name to a dictionary whose string values are font names.
        // A value that is not a dictionary adds only the family.
        Set<Map.Entry<String, Object>> entries = plist.getDictionary("TraitMappings", Dictionary.EMPTY_DICTIONARY).entrySet();
        for (Map.Entry<String, Object> familyEntry : entries) {
          String familyName = familyEntry.getKey();
          if (familyName.startsWith(".")) continue;

          fonts.familyNames.add(familyName);

          if (familyEntry.getValue() instanceof Plist) {
            for (Map.Entry<String, Object> nameEntry : ((Plist)familyEntry.getValue()).entrySet()) {
              if (nameEntry.getValue() instanceof String) {
                String name = (String)nameEntry.getValue();
                if (name.startsWith(".")) continue;
                fonts.names.add(name);
              }
            }
          }
        }
      }
      else {
        Set<Map.Entry<String, Object>> entries = plist.getDictionary("Families", Dictionary.EMPTY_DICTIONARY).entrySet();
        // Family keys from SDK 7.x are recased by getFontFamily, and older ones are kept as they
        // are.
        final boolean convertFamily = StringUtil.compareVersionNumbers(sdk.getVersionString(), "7") >= 0;
        for (Map.Entry<String, Object> entry : entries) {
          fonts.familyNames.add(getFontFamily(entry.getKey(), convertFamily));
          if (entry.getValue() instanceof List) {
            for (Object name : (List)entry.getValue()) {
              if (name instanceof String) {
                fonts.names.add((String)name);
              }
            }
          }
        }
      }

      return fonts;
    }
    catch (Exception e) {
      // Any read or helper failure is logged and yields null, which getFonts then caches.
      OCLog.LOG.warn("Unable to read fonts", e);
    }
    return null;
  }

  /**
   * Lower-case words that getFontFamily turns fully upper case.
   */
  @NotNull
  @NonNls
  private static final String[] TO_UP = {"let", "mn", "ms", "mt", "sc", "sd", "se", "tc", "ucas"};

  /**
   * Splits on spaces and recases each word: pron becomes ProN, words listed in TO_UP become upper
   * case, and others get a capital first letter. For example "hiragino kaku gothic pron" gives
   * "Hiragino Kaku Gothic ProN", and "heiti sc" gives "Heiti SC".
   */
  @NotNull
  private static String getFontFamily(@NotNull String family, boolean convert) {
    if (convert) {
      List<String> names = StringUtil.split(family, " ");
      for (int i = 0, size = names.size(); i < size; i++) {
        String name = names.get(i);
        if (name.equalsIgnoreCase("pron")) {
          name = "ProN";
        }
        else if (ArrayUtil.contains(StringUtil.toLowerCase(name), TO_UP)) {
          name = StringUtil.toUpperCase(name);
        }
        else {
          name = StringUtil.capitalize(name);
        }
        names.set(i, name);
      }

      return StringUtil.join(names, " ");
    }
    return family;
  }
}
