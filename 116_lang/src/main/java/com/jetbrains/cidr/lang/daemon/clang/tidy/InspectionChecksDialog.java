/*
 * Shows a dialog that lists clang-tidy checks as a checkbox tree grouped by group name and writes
 * the user's choices back to a ClangTidyInspectionBase when OK is pressed. The constructor sorts
 * the checks and works out which start enabled from the available-checks option string.
 * createCenterPanel then builds the tree from that state and wraps it in a toolbar. A tree
 * listener records every toggled check or group in two maps. doOKAction replays those maps onto
 * the inspection, groups first and then single checks.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.google.common.html.HtmlEscapers;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.NaturalComparator;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeBase;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionChecksDialog extends DialogWrapper {
  private static final @NotNull Logger LOG = Logger.getInstance(InspectionChecksDialog.class);

  /**
   * Sorted copy of the checks passed in; its order sets the order of checks inside each group
   * node.
   */
  private final @NotNull List<String> myChecks;
  /**
   * Raw option string; getEnabledChecks trims it into options to decide each check's initial
   * state.
   */
  private final @NotNull String myAvailableChecks;
  private final boolean mySupportsHelpPage;

  private final @NotNull ClangTidyInspectionBase myInspection;
  /**
   * Computed once in the constructor and only read when the tree is filled, so later toggles never
   * change it.
   */
  private final @NotNull Set<String> myInitialEnabledChecks;
  private final @NotNull Map<String, @NlsSafe String> myCheckToDescriptionMap;

  /**
   * Last recorded checked state per check name, keyed by the node text; a later toggle of the same
   * check overwrites the earlier value.
   */
  private final @NotNull Map<String, Boolean> myChangedChecks = new HashMap<>();
  /**
   * Groups the user toggled, or whose state changed through propagation; the Boolean value is not
   * read when applying, since the group's children are inspected instead.
   */
  private final @NotNull Map<CheckGroupTreeNode, Boolean> myChangedGroups = new HashMap<>();

  public InspectionChecksDialog(@NotNull Collection<String> checks,
                                @NotNull String availableChecks,
                                @NlsContexts.DialogTitle String title,
                                @NotNull ClangTidyInspectionBase inspection,
                                boolean supportsHelpPage,
                                @NotNull Map<@NlsSafe String, @NlsSafe String> checkToDescriptionMap,
                                @Nullable Project project) {
    super(project, false);
    myChecks = new ArrayList<>(checks);
    myAvailableChecks = availableChecks;
    mySupportsHelpPage = supportsHelpPage;
    // Sorts with NaturalComparator, so numeric parts compare by value, before getEnabledChecks
    // iterates the list.
    myChecks.sort(NaturalComparator.INSTANCE);
    myInspection = inspection;
    // Must run after myChecks and myAvailableChecks are assigned, because getEnabledChecks reads
    // both.
    myInitialEnabledChecks = getEnabledChecks();
    myCheckToDescriptionMap = checkToDescriptionMap;
    // init() builds the UI through createCenterPanel, which reads all the fields above, so it has
    // to come after they are set.
    init();
    setTitle(title);
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    FormBuilder builder = new FormBuilder();
    final CheckboxTreeBase tree = createChecksTree();
    final JComponent decorator = createToolbarDecorator(tree);
    builder.addComponentFillVertically(decorator, 0);
    // The warning hint is added only when the inspection prefers .clang-tidy files over IDE
    // settings.
    if (isClangTidyFilesCanOverrideDefaultSettings()) {
      builder.addComponent(createClangTidyFilesOverrideHint());
    }
    builder.getPanel().setPreferredSize(getPreferredDialogDimension());
    return builder.getPanel();
  }

  @Override
  protected void doOKAction() {
    // Applies the recorded changes before the superclass closes the dialog.
    updateClangTidyConfiguration();
    super.doOKAction();
  }

  private @NotNull Set<String> getEnabledChecks() {
    // Each check counts as enabled unless CommonClangTidyUtil.isDisabled reports it disabled under
    // these options. The result is the set of enabled checks.
    final List<String> options = CommonClangTidyUtil.getTrimmedOptions(myAvailableChecks);
    final Set<String> enabledNewChecks = new HashSet<>();

    for (String check : myChecks) {
      if (!CommonClangTidyUtil.isDisabled(options, check)) {
        enabledNewChecks.add(check);
      }
    }

    return enabledNewChecks;
  }

  private void updateClangTidyConfiguration() {
    // A group whose children are now all off or all on is written as one group-wide call. A mixed
    // group copies every child's current state into myChangedChecks, so each child is set one by
    // one in the second loop.
    for (Map.Entry<CheckGroupTreeNode, Boolean> checkGroupNode : myChangedGroups.entrySet()) {
      final CheckGroupTreeNode group = checkGroupNode.getKey();
      if (group.allChecksDisabled()) {
        myInspection.disableAllChecksInGroup(group.toString());
      }
      else if (group.allChecksEnabled()) {
        myInspection.enableAllChecksInGroup(group.toString());
      }
      else {
        // putAll overwrites any entry the listener already recorded for these checks. The values
        // come from the node states at OK time, so they match what the tree shows.
        myChangedChecks.putAll(group.getAllChecks());
      }
    }

    // Runs after the group loop so that it also applies entries copied from mixed groups. Checks
    // in all-on or all-off groups may appear here too, and get the same state they were just given
    // group-wide.
    for (Map.Entry<String, Boolean> checkNode : myChangedChecks.entrySet()) {
      if (checkNode.getValue()) {
        myInspection.enableCheck(checkNode.getKey());
      }
      else {
        myInspection.disableCheck(checkNode.getKey());
      }
    }
  }

  private CheckboxTreeBase createChecksTree() {
    final CheckedTreeNode rootNode = new CheckedTreeNode();

    // Under this policy, toggling a group also toggles its children, and toggling a child updates
    // its parent. The listener below can therefore fire for nodes the user did not click.
    final CheckboxTree tree = new CheckboxTree(createTreeCellRenderer(), rootNode,
                                               new CheckboxTreeBase.CheckPolicy(true, true, true, true));

    tree.addCheckboxTreeListener(new CheckboxTreeListener() {
      @Override
      public void nodeStateChanged(final @NotNull CheckedTreeNode node) {
        // Only the two node kinds built by fillTreeWithData are recorded. The hidden root is a
        // plain CheckedTreeNode, so it is ignored.
        if (node instanceof CheckTreeNode) {
          myChangedChecks.put(node.toString(), node.isChecked());
        }
        else if (node instanceof CheckGroupTreeNode) {
          myChangedGroups.put((CheckGroupTreeNode)node, node.isChecked());
        }
      }
    });
    tree.setRootVisible(false);
    fillTreeWithData(rootNode);
    ((DefaultTreeModel)tree.getModel()).reload();
    // Speed search matches on node text; the true argument lets it expand collapsed groups to
    // reach a match.
    new TreeSpeedSearch(tree, path -> path.getLastPathComponent().toString(), true);
    TreeUtil.expandAll(tree);
    return tree;
  }

  private void fillTreeWithData(final @NotNull CheckedTreeNode rootNode) {
    // TreeMap keeps groups ordered by name. Each list keeps the sorted order of myChecks, so for
    // example "b-x" and "a-y" show under groups named by getGroupName in alphabetical order.
    TreeMap<String, List<String>> myCheckGroups = new TreeMap<>();

    for (String check : myChecks) {
      final String group = CommonClangTidyUtil.getGroupName(check);
      if (myCheckGroups.containsKey(group)) {
        myCheckGroups.get(group).add(check);
      }
      else {
        myCheckGroups.put(group, ContainerUtil.newArrayList(check));
      }
    }

    for (Map.Entry<String, List<String>> checkGroup : myCheckGroups.entrySet()) {
      final String group = checkGroup.getKey();
      final Collection<String> checks = checkGroup.getValue();

      final CheckGroupTreeNode groupTreeNode = new CheckGroupTreeNode(group);
      for (String check : checks) {
        // Each check starts checked only if it is in the initial enabled set; group nodes take no
        // explicit state here.
        groupTreeNode.add(new CheckTreeNode(myInitialEnabledChecks.contains(check), check));
      }
      rootNode.add(groupTreeNode);
    }
  }

  private @NotNull CheckboxTree.CheckboxTreeCellRenderer createTreeCellRenderer() {
    return new CheckboxTree.CheckboxTreeCellRenderer() {
      @Override
      public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        final Object userObject = ((CheckedTreeNode)value).getUserObject();
        // The hidden root has no user object, so it is skipped. Every other node was built with a
        // String, which makes the cast below hold.
        if (userObject != null) {
          final String text = (String)userObject;

          // A check with no entry in the description map gets its tooltip cleared, so a renderer
          // reused from an earlier row does not keep the old tooltip.
          if (myCheckToDescriptionMap.containsKey(text)) {
            String description = myCheckToDescriptionMap.get(text);
            // Swing treats tooltip text starting with html as markup, so the description is
            // escaped and shown as literal text.
            description = HtmlEscapers.htmlEscaper().escape(description);
            setToolTipText(description);
          }
          else {
            setToolTipText(null);
          }

          getTextRenderer().append(text);
        }
      }
    };
  }

  private static @NotNull Dimension getPreferredDialogDimension() {
    return new Dimension(450, 500);
  }

  private boolean isClangTidyFilesCanOverrideDefaultSettings() {
    return myInspection.isPreferClangTidyFilesOverIDESettings();
  }

  private static @NotNull JComponent createClangTidyFilesOverrideHint() {
    final JBLabel hint = new JBLabel(AllIcons.General.Warning, SwingConstants.LEFT);
    hint.setText(ClangdBundle.message("clang.tidy.update.settings.override"));
    return hint;
  }

  /**
   * Adds expand, collapse, select-all and unselect-all buttons. A help-page button is added only
   * when mySupportsHelpPage is set. The toolbar sits to the right of the tree.
   */
  private @NotNull JComponent createToolbarDecorator(final @NotNull CheckboxTreeBase tree) {
    ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(tree)
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("action.expand.all"), AllIcons.Actions.Expandall) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          TreeUtil.expandAll(tree);
        }
      })
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("action.collapse.all"), AllIcons.Actions.Collapseall) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          // Collapses every node below the hidden root, leaving only the group rows visible.
          TreeUtil.collapseAll(tree, true, 0);
        }
      })
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("command.select.all"), AllIcons.Actions.Selectall) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) { checkTree(tree, true); }
      })
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("command.unselect.all"), AllIcons.Actions.Unselectall) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) { checkTree(tree, false); }
      });

    if (mySupportsHelpPage) {
      toolbarDecorator = toolbarDecorator.addExtraAction(
        new DumbAwareActionButton(ClangdBundle.message("clang.tidy.update.go.to.help.page"), AllIcons.General.Web) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            // This action runs only while isEnabled below is true, so there is exactly one
            // selected path and it ends at a check node.
            final TreePath path = tree.getSelectionModel().getSelectionPath();
            final Object lastPathComponent = path.getLastPathComponent();
            if (lastPathComponent instanceof CheckTreeNode) {
              final String checkName = lastPathComponent.toString();
              tryNavigateToHelpPage(checkName);
            }
          }

          @Override
          public boolean isEnabled() {
            // Enabled only when exactly one row is selected and it is a check rather than a group.
            // For example, selecting a group or two checks disables the button.
            return tree.getSelectionPaths() != null &&
                   tree.getSelectionPaths().length == 1 &&
                   tree.getSelectionPaths()[0].getLastPathComponent() instanceof CheckTreeNode;
          }

          @Override
          public boolean isVisible() {
            return true;
          }
        });
    }

    return toolbarDecorator.setToolbarPosition(ActionToolbarPosition.RIGHT).createPanel();
  }

  private static void checkTree(final CheckboxTreeBase tree, final boolean check) {
    // Setting the root's state lets the check policy push it down to every group and check, and
    // the listener records each node that changes.
    final CheckedTreeNode rootNode = (CheckedTreeNode)tree.getModel().getRoot();
    tree.setNodeState(rootNode, check);
    tree.repaint();
  }

  private static void tryNavigateToHelpPage(final @NotNull String checkName) {
    // Does nothing on platforms where java.awt.Desktop is unavailable.
    if (Desktop.isDesktopSupported()) {
      try {
        // The page address is the check name appended to a fixed path with .html.
        Desktop.getDesktop().browse(new URI(
          "https://clang.llvm.org/extra/clang-tidy/checks/" + checkName + ".html"));
      }
      catch (Exception e) {
        LOG.warn("Cannot navigate to clang-tidy help page", e);
      }
    }
  }

  /**
   * Leaf node for one check; its text is the check name used as the key in the change maps.
   */
  private static class CheckTreeNode extends CheckedTreeNode {
    CheckTreeNode(boolean isChecked,
                  final @NotNull Object userObject) {
      super(userObject);
      setChecked(isChecked);
    }
  }

  /**
   * Node for one group; its text is the group name passed to the group-wide enable and disable
   * calls.
   */
  private static class CheckGroupTreeNode extends CheckedTreeNode {
    CheckGroupTreeNode(final @NotNull Object userObject) {
      super(userObject);
    }

    /**
     * Builds a snapshot of the current checked state of each direct child check, keyed by check
     * name.
     */
    @NotNull Map<String, Boolean> getAllChecks() {
      final Map<String, Boolean> checks = new HashMap<>();

      final Enumeration<TreeNode> childNodes = children();
      while (childNodes.hasMoreElements()) {
        final TreeNode treeNode = childNodes.nextElement();
        if (treeNode instanceof CheckTreeNode) {
          checks.put(treeNode.toString(), ((CheckTreeNode)treeNode).isChecked());
        }
      }

      return checks;
    }

    /**
     * True when no child check is unchecked, which also holds for a group with no children.
     */
    boolean allChecksEnabled() {
      final Enumeration<TreeNode> childNodes = children();
      while (childNodes.hasMoreElements()) {
        final TreeNode treeNode = childNodes.nextElement();
        if (treeNode instanceof CheckTreeNode && !((CheckTreeNode)treeNode).isChecked()) {
          return false;
        }
      }
      return true;
    }

    /**
     * True when no child check is checked, which also holds for an empty group. In
     * updateClangTidyConfiguration this test comes first, so an empty group would be disabled
     * group-wide.
     */
    boolean allChecksDisabled() {
      final Enumeration<TreeNode> childNodes = children();
      while (childNodes.hasMoreElements()) {
        final TreeNode treeNode = childNodes.nextElement();
        if (treeNode instanceof CheckTreeNode && ((CheckTreeNode)treeNode).isChecked()) {
          return false;
        }
      }
      return true;
    }
  }
}
