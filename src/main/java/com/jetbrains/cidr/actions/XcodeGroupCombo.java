/*
 * Shows a combo box for picking a group from all Xcode projects of an IDE project, laid out as a
 * tree. The root node built from the project has one child for each project file that has a main
 * group. Each group node then recursively adds its child groups, skipping composite groups.
 * restoreSelectedGroup finds a group, either given directly or resolved by path, among the rows of
 * a fully expanded tree and selects that row, falling back to the first row. Nodes render their
 * display name, adding the project file name in gray for main groups and for the value shown in
 * the closed combo.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TreeComboBox;
import com.intellij.openapi.util.Iconable;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.cidr.xcode.model.PBXCompositeGroup;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XcodeIconUtil;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeGroupCombo extends TreeComboBox {

  public XcodeGroupCombo(final @NotNull Project project) {
    super(new DefaultTreeModel(buildRootNode(project)), false);
    // Starts with the first row selected.
    setSelectedIndex(0);
  }

  public static @NotNull GroupTreeNode buildRootNode(final @NotNull Project project) {
    return new GroupTreeNode(project);
  }

  public @Nullable PBXGroup getSelectedGroup() {
    // Model items are GroupTreeNodes; the root node built from the project has no group, so this
    // can return null even when an item is selected.
    final GroupTreeNode selected = (GroupTreeNode)getSelectedItem();
    return selected != null ? selected.getGroup() : null;
  }

  public void restoreSelectedGroup(final @Nullable PBXGroup selectedGroup, final String fullGroupPath) {
    // Every node of this tree is expanded so each group gets its own row; the row index found
    // below is then used as the combo index.
    final JTree tree = createFakeTree();
    TreeUtil.expandAll(tree);
    PBXGroup selectedGroup1 = selectedGroup;
    // The path is only used when no group object is passed. It is tried against each model item
    // whose group has no parent, which is a project's main group. The first project file that
    // resolves it wins: with two projects, if the first returns null, the second is asked.
    if (selectedGroup == null && fullGroupPath != null) {
      ComboBoxModel<?> model = getModel();
      if (model.getSize() > 0) {
        for (int i = 0; i < model.getSize(); i++) {
          Object elementAt = model.getElementAt(i);
          if (elementAt instanceof GroupTreeNode) {
            PBXGroup g = ((GroupTreeNode)elementAt).getGroup();
            if (g != null && g.getParent() == null) {
              selectedGroup1 = g.getFile().findGroupByPath(fullGroupPath);
              if (selectedGroup1 != null) {
                break;
              }
            }
          }
        }
      }
    }
    // Neither the group nor the path could be resolved, so the selection falls back to the first
    // row.
    if (selectedGroup1 == null) {
      setSelectedIndex(0);
      return;
    }
    int groupIndex = -1;
    for (int i = 0; i < tree.getRowCount(); i++) {
      TreePath path = tree.getPathForRow(i);
      if (path != null) {
        Object last = path.getLastPathComponent();
        if (last instanceof GroupTreeNode) {
          PBXGroup rowGroup = ((GroupTreeNode)last).getGroup();
          // Groups are compared by identity, so the group must be the very object held by the
          // tree's nodes.
          if (rowGroup == selectedGroup1) {
            groupIndex = i;
            break;
          }
        }
      }
    }
    // If no row matched, groupIndex stays -1 and Math.max turns it into 0, the first row.
    setSelectedIndex(Math.max(groupIndex, 0));
  }

  /**
   * Read-only tree node over a PBXGroup. Children are built eagerly in the constructors, so the
   * tree reflects the groups as they were when it was created.
   */
  public static final class GroupTreeNode implements TreeNode, CustomPresentation {

    private PBXGroup myGroup;
    private final List<GroupTreeNode> myChildren;
    private GroupTreeNode myParent;
    private boolean myShowProjectName;

    /**
     * Root constructor: it leaves the group and parent null, and toString returns an empty string
     * for it.
     */
    private GroupTreeNode(final @NotNull Project project) {
      myChildren = new ArrayList<>();

      final Collection<PBXProjectFile> projects = XcodeMetaData.getInstance(project).getAllProjects();
      for (PBXProjectFile pbxProjectFile : projects) {
        final PBXGroup mainGroup = pbxProjectFile.getProjectObject().getMainGroup();
        if (mainGroup != null) {
          myChildren.add(new GroupTreeNode(mainGroup, this, true));
        }
      }
    }

    private GroupTreeNode(final @NotNull PBXGroup group, final @Nullable GroupTreeNode parent) {
      this(group, parent, false);
    }

    private GroupTreeNode(final @NotNull PBXGroup group, final @Nullable GroupTreeNode parent, final boolean showProjectName) {
      myChildren = new ArrayList<>();
      myGroup = group;
      myParent = parent;
      myShowProjectName = showProjectName;

      final List<PBXReference> children = group.getChildren();
      for (PBXReference child : children) {
        // File references and composite groups get no node; only plain groups become children.
        if (child instanceof PBXGroup && !(child instanceof PBXCompositeGroup)) {
          myChildren.add(new GroupTreeNode((PBXGroup)child, this));
        }
      }
    }

    public Icon getIcon(@Iconable.IconFlags int flags) {
      return XcodeIconUtil.getIcon(myGroup, flags);
    }

    @Override
    public TreeNode getChildAt(final int childIndex) {
      return myChildren.get(childIndex);
    }

    @Override
    public int getChildCount() {
      return myChildren.size();
    }

    @Override
    public TreeNode getParent() {
      return myParent;
    }

    @Override
    public int getIndex(final TreeNode node) {
      // A node of another TreeNode type causes a ClassCastException; a GroupTreeNode that is not a
      // child gives -1.
      return myChildren.indexOf((GroupTreeNode)node);
    }

    @Override
    public boolean getAllowsChildren() {
      // Allowing children is tied to actually having them, so a group without subgroups is treated
      // as a leaf.
      return myChildren.size() > 0;
    }

    @Override
    public boolean isLeaf() {
      return myChildren.size() == 0;
    }

    @Override
    public Enumeration<GroupTreeNode> children() {
      return Collections.enumeration(myChildren);
    }

    @Override
    public String toString() {
      return myGroup == null ? "" : myGroup.getDisplayName();
    }

    public PBXGroup getGroup() {
      return myGroup;
    }

    private static void buildName(final SimpleColoredComponent renderer, final PBXGroup group, boolean showProjectName) {
      renderer.append(group.getDisplayName());
      if (showProjectName) {
        renderer.append(" [" + group.getFile().getName() + "]", SimpleTextAttributes.GRAY_ATTRIBUTES);
      }
    }

    @Override
    public void append(final SimpleColoredComponent renderer, final int index) {
      // Index -1 is the Swing renderer convention for the closed combo's own display, which always
      // shows the project name; popup rows show it only for main groups.
      if (index == -1) {
        buildName(renderer, myGroup, /*showProjectName*/true);
      } else {
        buildName(renderer, myGroup, myShowProjectName);
      }
    }

    @Override
    public Icon getIcon(final int index, @Iconable.IconFlags final int flags) {
      return getIcon(flags);
    }
  }
}
