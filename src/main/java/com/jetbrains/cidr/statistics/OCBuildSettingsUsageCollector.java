/*
 * Reports which values of four Xcode build settings the project's resolve configurations use, as
 * usage metrics. getMetrics walks every configuration inside one read action and hands each
 * setting name with its own validator to collectSetting. collectSetting reads the setting from the
 * configuration's Xcode build settings and adds one metric per non-blank value. Values the
 * validator rejects are reported as "invalid", so the metric carries either a recognised value or
 * that one marker.
 */
package com.jetbrains.cidr.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import gnu.trove.THashSet;

import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuildSettingsUsageCollector extends ProjectUsagesCollector {

  /**
   * matches() must cover the whole value: "gnu99", "c11", "ansi" and "compiler-default" pass,
   * while "gnu11x" fails and is reported as invalid.
   */
  private static final Pattern GCC_C_LANGUAGE_STANDARD_PATTERN = Pattern.compile("(compiler-default)|(ansi)|(((gnu)|c)\\d+)");
  /**
   * Like the C pattern, but with "++" and an optional trailing "x": "gnu++0x" and "c++17" pass,
   * while "c++2a" fails.
   */
  private static final Pattern CLANG_CXX_LANGUAGE_STANDARD_PATTERN = Pattern.compile("(compiler-default)|(((gnu)|c)\\+\\+\\d+x?)");
  
  /**
   * Exact-match whitelist for CLANG_CXX_LIBRARY; any other spelling is reported as invalid.
   */
  private static final Set<@NonNls String> CLANG_CXX_LIBRARY_VALUES =
    ContainerUtil.newHashSet("compiler-default",
                             "libc++",
                             "libstdc++");
  
  /**
   * Replaces any value its validator rejects.
   */
  @NonNls 
  private static final String INVALID = "invalid";

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
    Set<MetricEvent> settings = new THashSet<>();
    // Configurations and their build settings are read under a read action, so the whole walk runs
    // inside one.
    ReadAction.run(() -> {
      for (OCResolveConfiguration eachConfig : OCWorkspace.getInstance(project).getConfigurations()) {
        collectSetting(eachConfig, "GCC_C_LANGUAGE_STANDARD", settings, s -> GCC_C_LANGUAGE_STANDARD_PATTERN.matcher(s).matches());
        collectSetting(eachConfig, "CLANG_CXX_LANGUAGE_STANDARD", settings, s -> CLANG_CXX_LANGUAGE_STANDARD_PATTERN.matcher(s).matches());
        collectSetting(eachConfig, "CLANG_CXX_LIBRARY", settings, CLANG_CXX_LIBRARY_VALUES::contains);
        // Any value that Version.parseVersion turns into null counts as invalid.
        collectSetting(eachConfig, "SWIFT_VERSION", settings, s -> Version.parseVersion(s) != null);
      }
    });
    return settings;
  }

  private static void collectSetting(@Nullable OCResolveConfiguration eachConfig,
                                     @NonNls @NotNull String setting,
                                     @NotNull Set<MetricEvent> settings, 
                                     @NotNull Predicate<? super String> validator) {
    final XCBuildSettings buildSettings = XcodeMetaData.getBuildSettings(eachConfig);
    // Configurations with no Xcode build settings add no metric for any setting.
    if (buildSettings == null) return;
    String value = buildSettings.getBuildSetting(setting).getString();
    // Empty or whitespace-only values are skipped outright, not counted as invalid.
    if (!StringUtil.isEmptyOrSpaces(value)) {
      if (!validator.test(value)) {
        value = INVALID;
      }
      settings.add(MetricEventFactoryKt.newMetric(setting, value));
    }
  }

  @Override
  public int getVersion() {
    // Collector format version reported with the group.
    return 3;
  }

  @NotNull
  @Override
  public String getGroupId() {
    return "appcode.buildSettings";
  }
}
