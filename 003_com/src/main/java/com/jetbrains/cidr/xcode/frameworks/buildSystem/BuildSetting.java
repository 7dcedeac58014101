package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.google.common.collect.ImmutableSet;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One resolved build setting: its name and value (null when not set).
 */
public class BuildSetting {
  /** The suffix that makes a search path entry recursive. */
  @NonNls public static final String RECURSIVE_SUFFIX = "/**";

  @NotNull @NonNls private final String myName;
  @Nullable private final String myValue;

  public BuildSetting(@NotNull @NonNls String name, @Nullable String value) {
    myName = name;
    myValue = value;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getValue() {
    return myValue;
  }

  /**
   * The value as an absolute path; null when the setting is unset or empty.
   */
  @Nullable
  public String getAbsolutePath() {
    return myValue == null || myValue.isEmpty() ? null : new File(myValue).getAbsolutePath();
  }

  @Override
  public String toString() {
    return myName + "=" + myValue;
  }

  @Nullable
  public String getString() {
    return myValue;
  }

  /**
   * Only the value YES is true.
   */
  public boolean getBoolean() {
    return "YES".equals(myValue);
  }

  /**
   * The value, without quotes, as an absolute file; null when the setting is unset or blank.
   */
  @Nullable
  public File getAbsoluteFile() {
    String path = myValue == null ? null : myValue.replace("\"", "");
    return path == null || path.isBlank() ? null : new File(path).getAbsoluteFile();
  }

  /**
   * The value split into its space-separated items; quotes keep spaces inside an item and a backslash makes the next
   * character literal.
   */
  @NotNull
  public List<String> getStringList() {
    return myValue == null ? Collections.emptyList() : splitString(myValue);
  }

  /**
   * The items of the value as paths: quotes dropped, a trailing {@code /**} marking a recursive entry, blank items skipped.
   */
  @NotNull
  public List<PathListEntry> getPathList() {
    List<PathListEntry> result = new ArrayList<>();
    for (String each : getStringList()) {
      String path = each.replace("\"", "");
      boolean recursive = path.endsWith(RECURSIVE_SUFFIX);
      if (recursive) path = path.substring(0, path.length() - RECURSIVE_SUFFIX.length());
      if (path.isBlank()) continue;
      result.add(new PathListEntry(each, new File(path).getAbsoluteFile(), recursive));
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * The architectures the value lists (e.g. ARCHS = "arm64 x86_64"), each once, in order.
   */
  @NotNull
  public ImmutableSet<ArchitectureValue> getArchitectures() {
    ImmutableSet.Builder<ArchitectureValue> result = ImmutableSet.builder();
    for (String each : getStringList()) {
      result.add(ArchitectureValue.create(each));
    }
    return result.build();
  }

  /**
   * The installed SDK the value names (e.g. SDKROOT = iphoneos), else null.
   */
  @Nullable
  public AppleSdk getSdk() {
    return AppleSdkManager.getInstance().findSdk(myValue);
  }

  @NotNull
  private static List<String> splitString(@NotNull String value) {
    List<String> result = new ArrayList<>();
    StringBuilder builder = new StringBuilder();
    boolean inQuotes = false;
    boolean escaped = false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (escaped) {
        escaped = false;
      }
      else if (c == ' ' && !inQuotes) {
        if (builder.length() > 0) {
          result.add(builder.toString());
          builder.setLength(0);
        }
        continue;
      }
      else if (c == '\\') {
        escaped = true;
        continue;
      }
      else if (c == '"' || c == '\'') {
        inQuotes = !inQuotes;
      }
      builder.append(c);
    }
    if (builder.length() > 0) result.add(builder.toString());
    return result;
  }
}
