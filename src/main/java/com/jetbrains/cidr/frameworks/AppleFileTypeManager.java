/*
 * Builds a registry of Apple file types once, at construction, from a bundled FileTypes.xml (Xcode
 * 4 and later only) and from spec files in each SDK spec folder. It indexes the types by id, by
 * extension and by filename pattern in read-only maps. Filename lookups try the patterns first and
 * fall back to the extension. A main entry point writes such a FileTypes.xml by gathering specs
 * from an Xcode 3 plug-ins folder.
 */
package com.jetbrains.cidr.frameworks;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver;

import gnu.trove.THashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppleFileTypeManager {
  @NotNull private final Map<String, AppleFileType> myIdToFileTypeMap;
  @NotNull private final Map<String, AppleFileType> myExtensionToFileTypeMap;
  /**
   * Hash-based, so when several patterns match one filename, the one returned depends on iteration
   * order.
   */
  @NotNull private final Map<Pattern, AppleFileType> myPatternToFileTypeMap;


  @NotNull
  public static AppleFileTypeManager getInstance() {
    //noinspection ConstantConditions
    return ServiceManager.getService(AppleFileTypeManager.class);
  }


  public AppleFileTypeManager() {
    final List<AppleFileType> types = new ArrayList<AppleFileType>();
    // Built-in types are added first and spec folders after, so a later type with the same id or
    // extension replaces an earlier entry in the maps.
    collectBuiltinTypes(types);
    for (File eachSpecFolder : AppleSdkManager.getSpecsFolders()) {
      collectFileTypesUnder(eachSpecFolder, types);
    }

    Map<String, AppleFileType> idToFileTypeMap = new THashMap<String, AppleFileType>();
    Map<String, AppleFileType> extensionToFileTypeMap = new THashMap<String, AppleFileType>();
    Map<Pattern, AppleFileType> patternToFileTypeMap = new THashMap<Pattern, AppleFileType>();
    Map<String, Pattern> patternByText = new THashMap<String, Pattern>();

    for (AppleFileType eachType : types) {
      idToFileTypeMap.put(eachType.getId(), eachType);
      for (String eachExtension : eachType.getExtensions()) {
        extensionToFileTypeMap.put(eachExtension, eachType);
      }
      for (Pattern eachPattern : eachType.getFilenamePatterns()) {
        // Pattern equality is by identity, so two patterns with the same text would otherwise be
        // separate keys; reusing the first instance makes the last type that registers that text
        // take its key.
        Pattern key = patternByText.get(eachPattern.pattern());
        if (key == null) {
          patternByText.put(eachPattern.pattern(), eachPattern);
          key = eachPattern;
        }
        patternToFileTypeMap.put(key, eachType);
      }
    }
    myIdToFileTypeMap = Collections.unmodifiableMap(idToFileTypeMap);
    myExtensionToFileTypeMap = Collections.unmodifiableMap(extensionToFileTypeMap);
    myPatternToFileTypeMap = Collections.unmodifiableMap(patternToFileTypeMap);
  }


  private void collectBuiltinTypes(final List<AppleFileType> result) {
    // Before Xcode 4 the bundled list is skipped entirely.
    if (Xcode.getVersion().lessThan(4)) {
      return;
    }

    final InputStream stream = getClass().getResourceAsStream("FileTypes.xml");
    if (stream != null) {
      try {
      // A stream that does not parse yields null and adds nothing.
      final Plist plist = PlistDriver.readAnyFormatSafe(stream);
      if (plist != null) {
        result.addAll(SpecListHelper.readSpecs(plist, null, new SpecListHelper.Factory<AppleFileType>() {
          public AppleFileType create(@NotNull Plist plist) throws InvalidSpecException {
            return new AppleFileType(plist, AppleFileTypeManager.this);
          }
        }));
      }
      }
      finally {
        // The stream is closed even if reading fails; close errors are ignored.
        try {
          stream.close();
        }
        catch (IOException ignored) {
        }
      }
    }
  }

  private void collectFileTypesUnder(final File dir, final List<AppleFileType> result) {
    processSpecs(dir, result, new SpecListHelper.Factory<AppleFileType>() {
      public AppleFileType create(@NotNull Plist plist) throws InvalidSpecException {
        return new AppleFileType(plist, AppleFileTypeManager.this);
      }
    });
  }


  private static <T> void processSpecs(final File dir, final List<T> result, final SpecListHelper.Factory<T> factory) {
    final File[] resources = dir.listFiles();
    // listFiles gives null when dir is not a readable directory, so that case adds nothing.
    if (resources == null) return;
    for (File each : resources) {
      // Suffixes match case-insensitively; .xcspec files pass "FileType" to readSpecs while
      // .pbfilespec files pass null, and all other files are ignored.
      final boolean isFileTypes = StringUtil.endsWithIgnoreCase(each.getName(), ".pbfilespec");
      if (isFileTypes || StringUtil.endsWithIgnoreCase(each.getName(), ".xcspec")) {
        result.addAll(SpecListHelper.readSpecs(each, isFileTypes ? null : "FileType", factory));
      }
    }
  }


  @Nullable
  public AppleFileType findFileTypeById(@Nullable final String id) {
    if (id == null) return null;
    return myIdToFileTypeMap.get(id);
  }


  @Nullable
  public AppleFileType findFileTypeByExtension(@Nullable final String extension) {
    if (extension == null) return null;
    return myExtensionToFileTypeMap.get(extension);
  }


  @Nullable
  public AppleFileType findFileTypeByFilename(@Nullable final String fileName) {
    if (fileName == null) return null;
    for (Map.Entry<Pattern, AppleFileType> each : myPatternToFileTypeMap.entrySet()) {
      // matches() requires the whole filename to match the pattern, not just a part of it.
      if (each.getKey().matcher(fileName).matches()) return each.getValue();
    }
    // Falls back to the extension, e.g. "main.m" looks up "m".
    final AppleFileType result = findFileTypeByExtension(FileUtil.getExtension(fileName));
    if (result != null) return result;
    return null;
  }


  /**
   * Never returns null. A name with no pattern and no known extension, such as "notes.xyz", gives
   * "file.xyz", while a null name or one with a blank extension, such as "Makefile", gives "text".
   */
  @NotNull
  public String getSuitableFileTypeIdByFilename(@Nullable String fileName) {
    if (fileName != null) {
      for (Map.Entry<Pattern, AppleFileType> each : myPatternToFileTypeMap.entrySet()) {
        if (each.getKey().matcher(fileName).matches()) {
          return each.getValue().getId();
        }
      }
      final String extension = FileUtil.getExtension(fileName);
      AppleFileType result = findFileTypeByExtension(extension);
      if (result != null) {
        return result.getId();
      }
      if (!StringUtil.isEmptyOrSpaces(extension)) {
        return "file." + extension;
      }
    }
    return "text";
  }


  public boolean isTextFile(@Nullable final String fileName) {
    final AppleFileType type = findFileTypeByFilename(fileName);
    // False when no type is found, including for a null name; the same holds for the two checks
    // below.
    return type != null && type.isTextFile();
  }


  public boolean isSourceCodeFile(@Nullable final String fileName) {
    final AppleFileType type = findFileTypeByFilename(fileName);
    return type != null && type.isSourceCode();
  }


  public boolean isHeaderFile(@Nullable final String fileName) {
    final AppleFileType type = findFileTypeByFilename(fileName);
    return type != null && type.isHeader();
  }


  /**
   * Reads from a fixed Xcode 3 path and writes FileTypes.xml into the user's home directory.
   */
  public static void main(String[] args) throws IOException {
    collect(new File("/Xcode3"), new File(System.getProperty("user.home"), "FileTypes.xml"));
  }


  private static void collect(@NonNls final File xcode3Dir, @NonNls final File outputFile) throws IOException {
    final File[] files = new File(xcode3Dir, "Library/Xcode/Plug-ins").listFiles();
    // A missing plug-ins folder ends the run silently, with no output file written.
    if (files == null) return;

    final List<Plist> types = new ArrayList<Plist>();
    for (File eachPlugin : files) {
      // Each plug-in's Contents/Resources is scanned, and the factory keeps each spec plist
      // unchanged.
      processSpecs(new File(eachPlugin, "Contents/Resources"), types, new SpecListHelper.Factory<Plist>() {
        public Plist create(@NotNull Plist plist) throws InvalidSpecException {
          return plist;
        }
      });
    }

    final Plist result = new Plist();
    int i = 0;
    for (Plist each : types) {
      // Keys run "type 0", "type 1" and so on, in collection order.
      result.put("type " + i++, each);
    }
    // Creates the output file, if it is absent, before the XML plist is written into it.
    FileUtil.createIfDoesntExist(outputFile);
    new XMLPlistDriver().write(result, outputFile);
    System.out.println(types.size() + " file types written to " + outputFile);
  }
}
