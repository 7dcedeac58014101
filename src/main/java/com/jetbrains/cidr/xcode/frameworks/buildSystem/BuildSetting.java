package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
  @Nullable private final Object myUnresolvedValue;
  /** Null while the unresolved value is the declared one; else the value set here (which may be null). */
  @Nullable private Ref<Object> mySetUnresolvedValue;

  public BuildSetting(@NotNull @NonNls String name, @Nullable String value) {
    this(name, value, value);
  }

  public BuildSetting(@NotNull @NonNls String name, @Nullable String value, @Nullable Object unresolvedValue) {
    myName = name;
    myValue = value;
    myUnresolvedValue = unresolvedValue;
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
   * The value, without quotes, as a file; a relative one taken against the base directory (when
   * given); null when the setting is unset or blank.
   */
  @Nullable
  public File getAbsoluteFile(@Nullable String baseDir) {
    String path = myValue == null ? null : myValue.replace("\"", "");
    if (path == null || path.isBlank()) return null;
    File file = new File(path);
    return file.isAbsolute() || baseDir == null ? file.getAbsoluteFile() : new File(baseDir, path);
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

  /**
   * The value as declared, with its variables; what was set here when it was changed.
   */
  @Nullable
  public Object getUnresolvedValue() {
    return mySetUnresolvedValue != null ? mySetUnresolvedValue.get() : myUnresolvedValue;
  }

  @Nullable
  public String getUnresolvedString() {
    return convertToString(getUnresolvedValue());
  }

  @NotNull
  public List<String> getUnresolvedStringList() {
    Object value = getUnresolvedValue();
    if (value == null) return Collections.emptyList();
    if (value instanceof List<?> list) return Collections.unmodifiableList(ContainerUtil.map(list, BuildSetting::convertToString));
    return Collections.unmodifiableList(splitString(value.toString()));
  }

  /**
   * The items of the unresolved value as path entries, relative paths kept as written.
   */
  @NotNull
  public List<PathListEntry> getUnresolvedPathList() {
    List<PathListEntry> result = new ArrayList<>();
    for (String each : getUnresolvedStringList()) {
      String path = each.replace("\"", "");
      boolean recursive = path.endsWith(RECURSIVE_SUFFIX);
      if (recursive) path = path.substring(0, path.length() - RECURSIVE_SUFFIX.length());
      if (path.isBlank()) continue;
      result.add(new PathListEntry(each, new File(path), recursive));
    }
    return result;
  }

  public void setUnresolvedValue(@Nullable Object value) {
    mySetUnresolvedValue = new Ref<>(value);
  }

  public void setUnresolvedString(@Nullable String value) {
    setUnresolvedValue(value);
  }

  /**
   * Adds an item to the unresolved value as a list; an item with spaces is quoted.
   */
  public void appendUnresolvedStringList(@Nullable String value) {
    doAppendList(escapeListValue(value));
  }

  /**
   * Adds a path to the unresolved value as a list, with the recursive suffix when asked.
   */
  public void appendUnresolvedPathList(@Nullable String value, boolean recursive) {
    value = escapeListValue(value);
    if (value != null && recursive) value += RECURSIVE_SUFFIX;
    doAppendList(value);
  }

  /**
   * Whether the unresolved value was set here to something other than the declared one.
   */
  public boolean isModified() {
    return mySetUnresolvedValue != null && !Objects.equals(normalize(mySetUnresolvedValue.get()), normalize(myUnresolvedValue));
  }

  /**
   * Whether the configuration declares the setting itself (plainly or under a condition).
   */
  public boolean isDefinedIn(@NotNull XCBuildConfiguration configuration) {
    for (String each : configuration.getDeclaredBuildSettingValues().keySet()) {
      if (myName.equals(BuildSettingSelector.getBaseName(each))) return true;
    }
    return false;
  }

  private void doAppendList(@Nullable String value) {
    if (value == null) return;
    List<String> list = new ArrayList<>();
    Object current = getUnresolvedValue();
    if (current instanceof List<?> items) {
      for (Object each : items) list.add(convertToString(each));
    }
    else if (current != null && !current.toString().isBlank()) {
      list.addAll(splitString(current.toString()));
    }
    list.add(value);
    setUnresolvedValue(list);
  }

  @Nullable
  private static String escapeListValue(@Nullable String value) {
    if (value == null) return null;
    return value.chars().anyMatch(Character::isWhitespace) ? "\"" + value.replace("\"", "\\\"") + "\"" : value;
  }

  @Nullable
  private static Object normalize(@Nullable Object value) {
    return value instanceof List<?> ? convertToString(value) : value;
  }

  @Nullable
  private static String convertToString(@Nullable Object value) {
    if (value instanceof List<?> list) {
      StringBuilder result = new StringBuilder();
      for (Object each : list) {
        if (result.length() > 0) result.append(' ');
        result.append(convertToString(each));
      }
      return result.toString();
    }
    return value == null ? null : value.toString();
  }

  /**
   * Finds a value that is one variable reference, {@code $(NAME)} or {@code $(NAME:qualifier,...)}.
   */
  public static final class VariableExtractor {
    public static final Pattern PATTERN = Pattern.compile("\\$[({](\\w+)((?::[^)}]*)?)[)}]");

    private VariableExtractor() {
    }

    /**
     * The variable name and its qualifiers of a match of {@link #PATTERN}.
     */
    @Nullable
    public static Pair<String, List<String>> getVariableAndQualifiers(@NotNull Matcher matcher) {
      String name = matcher.group(1);
      if (name == null) return null;
      String qualifiers = matcher.group(2);
      List<String> list = qualifiers == null || qualifiers.isEmpty()
                          ? Collections.emptyList()
                          : List.of(qualifiers.substring(1).split(","));
      return Pair.create(name, list);
    }
  }

  @NotNull
  private static List<String> splitString(@NotNull String value) {
    List<String> result = new ArrayList<>();
    StringBuilder builder = new StringBuilder();
    boolean inQuotes = false;
    char quoteChar = 0;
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
      else if ((c == '"' || c == '\'') && (!inQuotes || c == quoteChar)) {
        inQuotes = !inQuotes;
        quoteChar = c;
      }
      builder.append(c);
    }
    if (builder.length() > 0) result.add(builder.toString());
    return result;
  }
}
