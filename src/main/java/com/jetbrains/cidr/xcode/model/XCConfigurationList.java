package com.jetbrains.cidr.xcode.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The build configurations of a project or target.
 */
public class XCConfigurationList extends PBXObject {
  public XCConfigurationList(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  public List<XCBuildConfiguration> getBuildConfigurations() {
    return resolveObjectList("buildConfigurations", XCBuildConfiguration.class);
  }

  @Nullable
  public String getDefaultConfigurationName() {
    return getString("defaultConfigurationName");
  }

  @Nullable
  @Override
  public String getComment() {
    for (PBXObject each : getFile().getObjectsReferencing(getId(), PBXObject.class)) {
      if (each instanceof PBXProject) {
        return "Build configuration list for PBXProject \"" + getFile().getName() + "\"";
      }
      if (each instanceof PBXTarget) {
        return "Build configuration list for " + each.getIsa() + " \"" + ((PBXTarget)each).getName() + "\"";
      }
    }
    return super.getComment();
  }

  /**
   * The build configurations of the list; the same as {@link #getBuildConfigurations()}.
   */
  @NotNull
  public List<XCBuildConfiguration> getConfigurations() {
    return getBuildConfigurations();
  }

  /**
   * The configuration of that name, else null.
   */
  @Nullable
  public XCBuildConfiguration findConfiguration(@Nullable String name) {
    if (name == null) return null;
    for (XCBuildConfiguration each : getBuildConfigurations()) {
      if (name.equals(each.getName())) return each;
    }
    return null;
  }

  /**
   * The configuration the list names as default, else null.
   */
  @Nullable
  public XCBuildConfiguration getDefaultConfiguration() {
    return findConfiguration(getDefaultConfigurationName());
  }
}
