package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingValuesProvider;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named build configuration (Debug, Release...): its {@code buildSettings} and the xcconfig file
 * ({@code baseConfigurationReference}) it is based on.
 */
public class XCBuildConfiguration extends PBXObject implements BuildSettingValuesProvider {
  public XCBuildConfiguration(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public String getName() {
    return getString("name");
  }

  @Nullable
  @Override
  public String getComment() {
    return getName();
  }

  @NotNull
  @Override
  public Dictionary getDeclaredBuildSettingValues() {
    return getDictionary("buildSettings", Dictionary.EMPTY_DICTIONARY);
  }

  /**
   * Writes the unresolved value of the setting into this configuration's build settings; a null
   * value removes the setting.
   */
  public void setBuildSetting(@Nullable BuildSetting setting) {
    if (setting == null) return;
    Map<String, Object> values = new LinkedHashMap<>(getDeclaredBuildSettingValues());
    Object value = setting.getUnresolvedValue();
    if (value == null) values.remove(setting.getName());
    else values.put(setting.getName(), value);
    setAttribute("buildSettings", new Dictionary(values));
  }

  /**
   * Writes the setting as {@link #setBuildSetting(BuildSetting)} does; with {@code notifyTrackers} the
   * project's trackers hear of the change at once, else the caller reports it.
   */
  public void setBuildSetting(@Nullable BuildSetting setting, boolean notifyTrackers) {
    setBuildSetting(setting);
    if (notifyTrackers) {
      XcodeProjectTrackers.getInstance(getFile().getProject()).workspaceChanged(XcodeProjectEvent.BUILD_SETTINGS_CHANGED);
    }
  }

  @Nullable
  public PBXFileReference getBaseConfigurationReference() {
    return resolveAttribute("baseConfigurationReference", PBXFileReference.class);
  }

  /**
   * The settings of the base xcconfig file, empty when there is none or it can't be read.
   */
  @NotNull
  public BuildSettingValuesProvider getXCConfigBuildSettingValuesProvider() {
    PBXFileReference ref = getBaseConfigurationReference();
    VirtualFile file = ref == null ? null : ref.findFile();
    Dictionary values = Dictionary.EMPTY_DICTIONARY;
    if (file != null && !file.isDirectory()) {
      try {
        values = parseXCConfig(PBXProjectFile.loadFile(file));
      }
      catch (IOException ignored) {
      }
    }
    Dictionary result = values;
    return () -> result;
  }

  /**
   * The {@code NAME = value} lines of an xcconfig text; {@code //} comments and {@code #include} lines are skipped.
   */
  @NotNull
  static Dictionary parseXCConfig(@NotNull CharSequence text) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (String line : text.toString().split("\r?\n")) {
      int comment = line.indexOf("//");
      if (comment >= 0) line = line.substring(0, comment);
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      int eq = line.indexOf('=');
      if (eq <= 0) continue;
      String value = line.substring(eq + 1).trim();
      if (value.endsWith(";")) value = value.substring(0, value.length() - 1).trim();
      result.put(line.substring(0, eq).trim(), value);
    }
    return new Dictionary(result);
  }

  /**
   * The first target that uses this configuration; null for a configuration of the project itself.
   */
  @Nullable
  public PBXTarget getTarget() {
    java.util.List<PBXTarget> targets = getFile().findTargetsFor(this);
    return targets == null || targets.isEmpty() ? null : targets.get(0);
  }

  @NotNull
  public com.intellij.openapi.project.Project getProject() {
    return getFile().getProject();
  }

  /**
   * For a configuration of a target, the project's configuration of the same name, whose settings
   * the target's ones are based on; else null.
   */
  @Nullable
  public XCBuildConfiguration getBaseConfiguration() {
    if (getTarget() == null || getName() == null) return null;
    for (XCBuildConfiguration each : getFile().getProjectObject().getBuildConfigurations()) {
      if (each != this && getName().equals(each.getName())) return each;
    }
    return null;
  }
}
