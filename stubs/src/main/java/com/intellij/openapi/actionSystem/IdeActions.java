// Stand-in for the host platform's IdeActions: ids of the host's own actions and groups.
package com.intellij.openapi.actionSystem;

public interface IdeActions {
  String GROUP_TYPE_HIERARCHY_POPUP = "TypeHierarchyPopupMenu";
}
