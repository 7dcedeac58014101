package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A group of the project tree: its {@code children} refer to file references and other groups.
 */
public class PBXGroup extends PBXReference {
  public PBXGroup(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  public List<PBXReference> getChildren() {
    return resolveObjectList("children", PBXReference.class);
  }

  public void appendChild(@NotNull ObjectReference child) {
    List<Object> children = new ArrayList<>(getAttributeList("children", Object.class, new ArrayList<>()));
    children.add(child);
    setAttribute("children", children);
  }

  /**
   * Whether this is the project's main group, the root of its file tree.
   */
  public boolean isMainGroup() {
    PBXProject project = getFile().getProjectObject();
    return project != null && equals(project.getMainGroup());
  }
}
