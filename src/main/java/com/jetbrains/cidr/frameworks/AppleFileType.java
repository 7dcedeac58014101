package com.jetbrains.cidr.frameworks;

import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.plist.Plist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file type of Xcode's file type specifications: its id, extensions and file name patterns, and
 * the flags it sets or inherits from the type it is based on ("BasedOn", looked up in the manager).
 */
public class AppleFileType {
  @NotNull private final Plist mySpec;
  @NotNull private final AppleFileTypeManager myManager;
  @NotNull private final String myId;
  @NotNull private final List<Pattern> myFilenamePatterns;

  public AppleFileType(@NotNull Plist spec, @NotNull AppleFileTypeManager manager) throws InvalidSpecException {
    String id = spec.getString("Identifier");
    if (id == null) throw new InvalidSpecException("File type without an Identifier: " + spec);
    mySpec = spec;
    myManager = manager;
    myId = id;
    List<Pattern> patterns = new ArrayList<>();
    for (String each : getList("FilenamePatterns")) {
      patterns.add(Pattern.compile(globToRegex(each)));
    }
    myFilenamePatterns = Collections.unmodifiableList(patterns);
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public List<String> getExtensions() {
    return getList("Extensions");
  }

  /** The file name patterns (globs such as "*.xcconfig" or "Makefile*") as regular expressions. */
  @NotNull
  public List<Pattern> getFilenamePatterns() {
    return myFilenamePatterns;
  }

  public boolean isTextFile() {
    return getFlag("IsTextFile", 0);
  }

  public boolean isSourceCode() {
    return myId.startsWith("sourcecode") || getFlag("IsSourceCode", 0);
  }

  public boolean isHeader() {
    return myId.endsWith(".h") || getFlag("IsHeader", 0);
  }

  @NotNull
  private List<String> getList(@NonNls @NotNull String key) {
    List<String> list = mySpec.getAttributeList(key, String.class, null);
    if (list != null) return list;
    String single = mySpec.getString(key);
    return single != null ? Collections.singletonList(single) : Collections.emptyList();
  }

  /** The flag of this type, else of the type it is based on; a chain of bases ends after a few steps. */
  private boolean getFlag(@NonNls @NotNull String key, int depth) {
    Boolean value = mySpec.getBoolean(key);
    if (value != null) return value;
    AppleFileType base = depth < 16 ? getBaseType() : null;
    return base != null && base != this && base.getFlag(key, depth + 1);
  }

  @Nullable
  private AppleFileType getBaseType() {
    return myManager.findFileTypeById(mySpec.getString("BasedOn"));
  }

  @NotNull
  private static String globToRegex(@NotNull String glob) {
    StringBuilder result = new StringBuilder();
    for (char c : glob.toCharArray()) {
      if (c == '*') result.append(".*");
      else if (c == '?') result.append('.');
      else result.append(Pattern.quote(String.valueOf(c)));
    }
    return result.toString();
  }

  @Override
  public String toString() {
    return myId;
  }
}
