/*
 * Group node of the workspace tree, holding a display name and an ordered list of child items.
 * XCWorkspaceFile.readTree appends to the list through the package-private addChild while it
 * parses.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCWorkspaceGroupItem extends XCWorkspaceItem {
  @NotNull private final String myName;
  @NotNull private final List<XCWorkspaceItem> myChildren = new ArrayList<XCWorkspaceItem>();

  protected XCWorkspaceGroupItem(@NotNull final XCWorkspaceFile workspaceFile,
                                 @Nullable final XCWorkspaceGroupItem parent,
                                 @NotNull final Location location,
                                 @NotNull final String name) {
    super(workspaceFile, parent, location);
    myName = name;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<XCWorkspaceItem> getChildren() {
    // Callers get a read-only view; the list changes only through addChild.
    return Collections.unmodifiableList(myChildren);
  }

  void addChild(@NotNull final XCWorkspaceItem child) {
    myChildren.add(child);
  }

  public boolean isVirtual() {
    // A group whose location path is empty counts as virtual, and getIcon picks its icon from
    // this.
    return StringUtil.isEmpty(myLocation.path);
  }

  @NotNull
  public Icon getIcon() {
    return XcodeIconUtil.getGroupIcon(isVirtual());
  }
}
