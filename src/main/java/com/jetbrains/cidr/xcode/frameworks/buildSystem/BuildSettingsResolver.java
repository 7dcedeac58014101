package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves build settings the way Xcode does: a setting's value comes from the first source that
 * declares it (the target's configuration, its xcconfig, the project's configuration of the same
 * name, its xcconfig, the SDK), else from the defaults; {@code $(NAME)} references in it are
 * replaced by the resolved settings, {@code $(inherited)} by the value of the next source.
 */
public abstract class BuildSettingsResolver implements BuildSettingsProvider {
  @NonNls private static final String INHERITED = "inherited";

  @NotNull
  protected abstract PBXProjectFile getProjectFile();

  @Nullable
  protected abstract PBXTarget getTarget();

  @Nullable
  protected abstract XCBuildConfiguration getBuildConfiguration();

  @Nullable
  protected abstract AppleSdk getSdk();

  @Nullable
  protected abstract List<ArchitectureValue> getArchitectures();

  protected abstract boolean areSdkAndArchitectureOverridden();

  @NotNull
  @Override
  public BuildSetting getBuildSetting(@NotNull @NonNls String name) {
    ResolvingContext context = new ResolvingContext();
    context.startGettingValue(name);
    BuildSettingValueWithSource unresolved = doGetUnresolvedValueWithSource(name, context);
    return new BuildSetting(name, resolveSetting(name, new ResolvingContext()), unresolved == null ? null : unresolved.getValue());
  }

  /**
   * The value with its variables replaced.
   */
  @NotNull
  public String resolveString(@NotNull String value) {
    return doResolveValue(null, value, new ResolvingContext());
  }

  /**
   * The value with its variables replaced, made absolute against the project's base directory.
   */
  @NotNull
  public String resolvePath(@NotNull String value) {
    String result = doResolveValue(null, value, new ResolvingContext(ResolvingContext.ResolveKind.PATH));
    if (!result.isEmpty() && !FileUtil.isAbsolute(result)) {
      result = new File(getProjectFile().getBaseDir().getPath(), result).getPath();
    }
    return FileUtil.toSystemIndependentName(result);
  }

  @Nullable
  private String resolveSetting(@NotNull String name, @NotNull ResolvingContext context) {
    // A setting met again while it is being read or resolved refers to itself: it adds nothing.
    if (context.isGettingValueOrResolving(name)) return null;
    context.startGettingValue(name);
    BuildSettingValueWithSource value;
    try {
      value = doGetUnresolvedValueWithSource(name, context);
    }
    finally {
      context.finishGettingValue(name);
    }
    if (value == null) return null;
    context.startResolving(name);
    try {
      return doResolveValue(name, value.getValue(), context);
    }
    finally {
      context.finishResolving(name);
    }
  }

  /**
   * The sources of declared values, first wins.
   */
  @NotNull
  protected List<BuildSettingValuesProvider> getValueSources(@NotNull ResolvingContext context) {
    List<BuildSettingValuesProvider> result = new ArrayList<>();
    XCBuildConfiguration configuration = getBuildConfiguration();
    if (configuration != null) {
      result.add(configuration);
      result.add(configuration.getXCConfigBuildSettingValuesProvider());
      if (getTarget() != null) {
        for (XCBuildConfiguration each : getProjectFile().getProjectObject().getBuildConfigurations()) {
          if (each != configuration && each.getName() != null && each.getName().equals(configuration.getName())) {
            result.add(each);
            result.add(each.getXCConfigBuildSettingValuesProvider());
          }
        }
      }
    }
    // SDKROOT names the SDK, so the SDK's own values are not asked for it.
    AppleSdk sdk = context.isGettingValueOrResolving("SDKROOT") ? null : getSdk();
    if (sdk != null) result.add(sdk);
    return result;
  }

  @Nullable
  protected BuildSettingValueWithSource doGetUnresolvedValueWithSource(@NotNull String settingName, @NotNull ResolvingContext resolvingContext) {
    BuildSettingValueWithSource declared = findDeclaredValue(settingName, null, resolvingContext);
    if (declared != null) return declared;
    String defaultValue = getSpecsTables(resolvingContext).getDefaultValue(settingName);
    return defaultValue == null ? null : new BuildSettingValueWithSource(defaultValue, null);
  }

  /**
   * The first value declared by a source after {@code after} (from the first source when null).
   */
  @Nullable
  private BuildSettingValueWithSource findDeclaredValue(@NotNull String settingName,
                                                        @Nullable BuildSettingValuesProvider after,
                                                        @NotNull ResolvingContext context) {
    List<BuildSettingValuesProvider> sources = getValueSources(context);
    int start = after == null ? 0 : sources.indexOf(after) + 1;
    if (after != null && start == 0) return null;
    for (BuildSettingValuesProvider source : sources.subList(start, sources.size())) {
      String value = findValue(source.getDeclaredBuildSettingValues(), settingName, () -> getSelector(context));
      if (value != null) return new BuildSettingValueWithSource(value, source);
    }
    return null;
  }

  /**
   * A conditional key the selector matches wins over the plain one. The selector (the SDK and
   * architectures, themselves settings) is asked for only when a conditional key is met.
   */
  @Nullable
  private static String findValue(@NotNull Dictionary values, @NotNull String settingName, @NotNull Supplier<BuildSettingSelector> selector) {
    String plain = null;
    for (Map.Entry<String, Object> each : values.entrySet()) {
      String key = each.getKey();
      if (!settingName.equals(BuildSettingSelector.getBaseName(key))) continue;
      String value = toValueString(each.getValue());
      if (key.equals(settingName)) {
        plain = value;
      }
      else if (selector.get().matches(key)) {
        return value;
      }
    }
    return plain;
  }

  @NotNull
  private static String toValueString(@Nullable Object value) {
    if (value instanceof List) {
      StringBuilder result = new StringBuilder();
      for (Object each : (List<?>)value) {
        if (result.length() > 0) result.append(' ');
        result.append(each);
      }
      return result.toString();
    }
    return String.valueOf(value);
  }

  @NotNull
  protected String doResolveValue(@Nullable String settingName, @NotNull String toResolve, @NotNull ResolvingContext resolvingContext) {
    List<VariableMatch> variables = extractVariables(toResolve);
    if (variables.isEmpty()) return toResolve;
    StringBuilder result = new StringBuilder();
    int pos = 0;
    for (VariableMatch each : variables) {
      result.append(toResolve, pos, each.getStart());
      String value;
      if (INHERITED.equals(each.getName())) {
        value = settingName == null ? null : resolveInherited(settingName, resolvingContext);
      }
      else {
        value = resolveSetting(each.getName(), resolvingContext.childContext(true));
      }
      if (value != null) result.append(value);
      pos = each.getEnd();
    }
    result.append(toResolve.substring(pos));
    return result.toString();
  }

  @Nullable
  private String resolveInherited(@NotNull String settingName, @NotNull ResolvingContext context) {
    BuildSettingValuesProvider current = context.getValueSource(settingName);
    if (current == null) {
      BuildSettingValueWithSource top = doGetUnresolvedValueWithSource(settingName, context);
      current = top == null ? null : top.getSource();
      if (current == null) return null;
    }
    BuildSettingValueWithSource next = findDeclaredValue(settingName, current, context);
    if (next == null) {
      String defaultValue = getSpecsTables(context).getDefaultValue(settingName);
      return defaultValue == null ? null : doResolveValue(null, defaultValue, context);
    }
    context.setValueSource(settingName, next.getSource());
    try {
      return doResolveValue(settingName, next.getValue(), context);
    }
    finally {
      // finishResolving drops the source pushed above; the setting is still being resolved outside.
      context.finishResolving(settingName);
      context.startResolving(settingName);
    }
  }

  /**
   * The references {@code $(NAME)}, {@code ${NAME}} and {@code $NAME} in the value, in order.
   */
  @NotNull
  protected List<VariableMatch> extractVariables(@NotNull String value) {
    List<VariableMatch> result = new ArrayList<>();
    int i = 0;
    while (i < value.length()) {
      if (value.charAt(i) != '$' || i + 1 >= value.length()) {
        i++;
        continue;
      }
      char next = value.charAt(i + 1);
      if (next == '(' || next == '{') {
        int close = value.indexOf(next == '(' ? ')' : '}', i + 2);
        if (close < 0) break;
        String name = value.substring(i + 2, close);
        int colon = name.indexOf(':');
        result.add(new VariableMatch(colon < 0 ? name : name.substring(0, colon), i, close + 1));
        i = close + 1;
      }
      else if (Character.isLetter(next) || next == '_') {
        int end = i + 1;
        while (end < value.length() && (Character.isLetterOrDigit(value.charAt(end)) || value.charAt(end) == '_')) end++;
        result.add(new VariableMatch(value.substring(i + 1, end), i, end));
        i = end;
      }
      else {
        i++;
      }
    }
    return result;
  }

  @NotNull
  protected BuildSettingSpecsTables getSpecsTables(@NotNull ResolvingContext context) {
    return getSpecsTables(context.isGettingValueOrResolving("SDKROOT") ? "SDKROOT" : null);
  }

  /**
   * The defaults the project itself gives (names and folders of the project, target and
   * configuration, Xcode's build folders, the SDK's root). For {@code forSetting} SDKROOT the SDK's entries are left out, so
   * SDKROOT does not depend on itself.
   */
  @NotNull
  protected BuildSettingSpecsTables getSpecsTables(@Nullable String forSetting) {
    Map<String, String> defaults = new LinkedHashMap<>();
    PBXProjectFile file = getProjectFile();
    String projectDir = file.getBaseDir().getPath();
    defaults.put("PROJECT_NAME", file.getName());
    defaults.put("PROJECT_DIR", projectDir);
    defaults.put("SRCROOT", projectDir);
    defaults.put("SOURCE_ROOT", projectDir);
    defaults.put("PROJECT_FILE_PATH", file.getXcodeProjFile().getPath());
    defaults.put("SYMROOT", "$(PROJECT_DIR)/build");
    defaults.put("OBJROOT", "$(PROJECT_DIR)/build");
    PBXTarget target = getTarget();
    if (target != null && target.getName() != null) {
      defaults.put("TARGET_NAME", target.getName());
      defaults.put("PRODUCT_NAME", "$(TARGET_NAME)");
    }
    XCBuildConfiguration configuration = getBuildConfiguration();
    if (configuration != null && configuration.getName() != null) {
      defaults.put("CONFIGURATION", configuration.getName());
    }
    AppleSdk sdk = "SDKROOT".equals(forSetting) ? null : getSdk();
    if (sdk != null) {
      defaults.put("SDKROOT", sdk.getHomePath());
      defaults.put("SDK_NAME", sdk.getName());
    }
    return new BuildSettingSpecsTables(defaults);
  }

  @NotNull
  protected BuildSettingSelector getSelector(@NotNull ResolvingContext resolvingContext) {
    return BuildSettingSelector.sdk(getSdk()).and(BuildSettingSelector.arch(getArchitectures()));
  }
}
