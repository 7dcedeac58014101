package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.Dictionary;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root object of a pbxproj file: the main group, the targets and the project-level build configurations.
 */
public class PBXProject extends PBXObject {
  public PBXProject(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public PBXGroup getMainGroup() {
    return resolveAttribute("mainGroup", PBXGroup.class);
  }

  @Nullable
  public PBXGroup getProductRefGroup() {
    return resolveAttribute("productRefGroup", PBXGroup.class);
  }

  @NotNull
  public List<PBXTarget> getTargets() {
    return resolveObjectList("targets", PBXTarget.class);
  }

  @Nullable
  public XCConfigurationList getBuildConfigurationList() {
    return resolveAttribute("buildConfigurationList", XCConfigurationList.class);
  }

  @NotNull
  public List<XCBuildConfiguration> getBuildConfigurations() {
    XCConfigurationList list = getBuildConfigurationList();
    return list == null ? Collections.emptyList() : list.getBuildConfigurations();
  }

  /**
   * The build settings the user set in the project's user file (the {@code .pbxuser}), empty when none.
   */
  @NotNull
  public Dictionary getUserBuildSettings() {
    return getFile().getUserFile().getUserBuildSettings();
  }

  @NotNull
  @Override
  public String getComment() {
    return "Project object";
  }

  /**
   * The organization named in the project's attributes ({@code ORGANIZATIONNAME}), else null.
   */
  @Nullable
  public String getOrganizationName() {
    Dictionary attributes = getDictionary("attributes", null);
    return attributes != null ? attributes.getString("ORGANIZATIONNAME") : null;
  }

  public void setOrganizationName(@Nullable String name) {
    setProjectAttribute("ORGANIZATIONNAME", name);
  }

  /**
   * The prefix of the class names of the project ({@code CLASSPREFIX} of its attributes), else null.
   */
  @Nullable
  public String getClassPrefix() {
    Dictionary attributes = getDictionary("attributes", null);
    return attributes != null ? attributes.getString("CLASSPREFIX") : null;
  }

  public void setClassPrefix(@Nullable String prefix) {
    setProjectAttribute("CLASSPREFIX", prefix);
  }

  private void setProjectAttribute(@NotNull String key, @Nullable String value) {
    java.util.Map<String, Object> attributes = new java.util.LinkedHashMap<>(getDictionary("attributes", Dictionary.EMPTY_DICTIONARY));
    if (value == null) attributes.remove(key);
    else attributes.put(key, value);
    setAttribute("attributes", new Dictionary(attributes));
  }
}
