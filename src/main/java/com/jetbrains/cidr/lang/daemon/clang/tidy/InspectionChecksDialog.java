/*
 * Shows clang-tidy checks as a checkbox tree grouped by the group part of each check name, and on
 * OK writes the chosen enabled and disabled states back to the inspection. The constructor sorts
 * the checks and works out which start enabled from the options string; init() then builds the
 * tree, the toolbar and, if the provider has any HTML descriptions, an embedded browser pane.
 * Checkbox changes record the affected group nodes, and tree selection queues merged description
 * updates that switch the left side of the splitter between the browser and a placeholder label.
 * doOKAction turns the final tree state into group-level or per-check calls on the inspection.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.google.common.html.HtmlEscapers;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.NaturalComparator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeBase;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.JBColor;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionChecksDialog extends DialogWrapper {
  private static final Logger LOG = Logger.getInstance(InspectionChecksDialog.class);

  @NotNull private final List<String> myChecks;
  @NotNull private final String myAvailableChecks;
  @NotNull private final ClangTidyInspectionBase myInspection;
  @NotNull private final Set<String> myInitialEnabledChecks;
  @NotNull private final InspectionDescriptionProvider myDescriptionProvider;
  
  @NotNull private final Set<CheckGroupTreeNode> myChangedGroupNodes = new HashSet<>();
  @NotNull private final List<CheckGroupTreeNode> myAllGroupNodes = new ArrayList<>();
  
  @Nullable private JBCefBrowser myHtmlDescriptionEditorPane = null;
  @Nullable private JBLabel myDescriptionPlaceholder = null;
  @Nullable private JBSplitter mySplitter = null;
  
  @Nullable private CheckboxTree myTree;
  @Nullable private final Project myProject;
  /**
   * Selection changes arriving within 500 ms merge into one update, and the queue is tied to the
   * dialog's disposable. Work runs away from the UI code paths, which is why
   * InspectionDescriptionUpdate hands every component change to invokeLater.
   */
  @NotNull private final MergingUpdateQueue myHtmlUpdateQueue = 
    new MergingUpdateQueue("HTML Update", 500, true, null, getDisposable(), null, false);

  public InspectionChecksDialog(
    @NotNull Collection<String> checks, 
    @NotNull String availableChecks,
    @NlsContexts.DialogTitle String title, 
    @NotNull ClangTidyInspectionBase inspection,
    @NotNull InspectionDescriptionProvider descriptionProvider,
    @Nullable Project project) {
    super(project, false);
    myChecks = new ArrayList<>(checks);
    myAvailableChecks = availableChecks;
    myChecks.sort(NaturalComparator.INSTANCE);
    myInspection = inspection;
    // Must run after myChecks and myAvailableChecks are assigned, because getEnabledChecks reads
    // both; the result seeds each leaf's initial checkbox in fillTreeWithData.
    myInitialEnabledChecks = getEnabledChecks();
    myDescriptionProvider = descriptionProvider;
    // Without an explicit project, the project is taken from the current data context; it can
    // still be null, which isClangTidyFilesCanOverrideDefaultSettings treats specially.
    myProject = project != null ? 
                project : 
                CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext());
    
    // init() triggers createCenterPanel, so myTree and the description components exist only after
    // this call.
    init();
    setTitle(title);
  }

  public void selectInspection(@NotNull String checkName) {
    // Does nothing until the center panel has been built.
    if (myTree == null) return;
    
    // Finds the group node by the group prefix first and then scans only that group's children for
    // the exact check name. It does not stop at the first match, so if a name repeated, the last
    // match would end up selected.
    final String groupName = CommonClangTidyUtil.getGroupName(checkName);
    
    for (final CheckGroupTreeNode groupNode : myAllGroupNodes) {
      if (groupNode.toString().equals(groupName)) {
        for (int i = 0; i < groupNode.getChildCount(); i++) {
          final TreeNode checkNode = groupNode.getChildAt(i);
          if (checkNode.toString().equals(checkName)) {
            final TreeModel model = myTree.getModel();
            // The path is built from the model, and selecting it fires the selection listener,
            // which then queues a description update for this check.
            if (model instanceof DefaultTreeModel) {
              final TreeNode[] pathToRoot = ((DefaultTreeModel)model).getPathToRoot(checkNode);
              final TreePath treePath = new TreePath(pathToRoot);
              myTree.setSelectionPaths(new TreePath[] {treePath});
              myTree.scrollPathToVisible(treePath);
            }
          }
        }
      }
    }
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JComponent centerComponent;
    
    final var panel = new JPanel(new BorderLayout());
    myTree = createChecksTree();
    
    centerComponent = createToolbarDecorator(myTree);
    
    // With descriptions, the description area sits on the left with 60% of the width and the tree
    // on the right; without them, the decorated tree fills the panel alone.
    if (myDescriptionProvider.hasAnyHtmlDescription()) {
      createHtmlDescriptionPreviewPane();
      myDescriptionPlaceholder = createDescriptionPlaceholder();

      mySplitter = new JBSplitter(false, 0.6f);
      mySplitter.setFirstComponent(myDescriptionPlaceholder);
      mySplitter.setSecondComponent(centerComponent);
      
      centerComponent = mySplitter;
    } 
    
    panel.add(centerComponent, BorderLayout.CENTER);

    // The warning hint appears only when the inspection prefers .clang-tidy files and such files
    // may exist.
    if (isClangTidyFilesCanOverrideDefaultSettings()) {
      panel.add(createClangTidyFilesOverrideHint(), BorderLayout.SOUTH);
    }
    
    panel.setPreferredSize(getPreferredDialogDimension());
    
    return panel;
  }

  private void createHtmlDescriptionPreviewPane() {
    try {
      // Any exception here, such as JCEF being unavailable, leaves the pane null; the placeholder
      // then shows the preview-not-supported text, and updateHtmlDescriptionPane stops early.
      myHtmlDescriptionEditorPane = JBCefBrowser.createBuilder()
        .setEnableOpenDevToolsMenuItem(false)
        .build();
      Disposer.register(getDisposable(), myHtmlDescriptionEditorPane);
      myHtmlDescriptionEditorPane.setProperty("JBCefBrowserBase.noContextMenu", true);
      myHtmlDescriptionEditorPane.getJBCefClient().addRequestHandler(new CefRequestHandlerAdapter() {
          @Override
          public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean user_gesture, boolean is_redirect) {
            // Navigation that is not user-initiated, such as the page load from loadHTML, is
            // allowed to proceed.
            if (!user_gesture) return false;
            
            // Links to other bundled check pages select that check; anything else opens in the external browser
            if (!tryNavigateToAnotherCheckDescription(request.getURL())) {
              BrowserUtil.browse(request.getURL());
            }
            
            // Returning true cancels the navigation inside the embedded browser, so the
            // description pane never leaves the page it shows.
            return true;
          }
        }, myHtmlDescriptionEditorPane.getCefBrowser());
    } catch (Exception e) {
      LOG.warn("Failed to create JBCefBrowser", e);
      myHtmlDescriptionEditorPane = null;
    }
  }

  private boolean tryNavigateToAnotherCheckDescription(@NotNull String url) {
    try {
      // Only file URLs can point at bundled check pages; other protocols go to the external
      // browser.
      if (!new URL(url).getProtocol().startsWith("file")) {
        return false;
      }
      
      // Takes the last two path segments as group and file name. For example,
      // ".../bugprone/use-after-move.html" gives "bugprone" and "use-after-move", which join into
      // "bugprone-use-after-move".
      final List<String> urlParts = StringUtil.split(url, "/", true, true);
      if (urlParts.size() < 2) return false;
      
      final String checkNameWithoutGroup = FileUtil.getNameWithoutExtension(urlParts.get(urlParts.size() - 1));
      final String groupName = urlParts.get(urlParts.size() - 2);
      final String checkName = groupName + "-" + checkNameWithoutGroup;
      
      // The joined name is accepted only if the provider knows a description for it, so unrelated
      // local files still open externally.
      if (!myDescriptionProvider.hasHtmlDescription(checkName)) return false;
      
      // Selection is deferred with invokeLater and not done inside the browser callback.
      SwingUtilities.invokeLater(() -> selectInspection(checkName));
      return true;
    } catch (Exception e) {
      LOG.warn("Cannot navigate to bundled check-name page", e);
      return false;
    }
  }

  @NotNull
  private JBLabel createDescriptionPlaceholder() {
    // The text tells the user either to select a check or that preview is unsupported, depending
    // on whether the browser pane was created; this must run after
    // createHtmlDescriptionPreviewPane.
    final var placeholder = new JBLabel(ClangdBundle.message(myHtmlDescriptionEditorPane != null ?
                                                                                             "clang.tidy.check.description.placeholder" :
                                                                                             "clang.tidy.check.preview.not.supported"));

    placeholder.setHorizontalAlignment(SwingConstants.CENTER);
    placeholder.setVerticalAlignment(SwingConstants.CENTER);
    placeholder.setForeground(JBColor.GRAY);
    placeholder.setComponentStyle(UIUtil.ComponentStyle.SMALL);
    
    return placeholder;
  }

  @Override
  protected void doOKAction() {
    // The inspection is updated before the dialog closes.
    updateClangTidyConfiguration();
    
    super.doOKAction();
  }
  
  @NotNull
  private Set<String> getEnabledChecks() {
    final List<String> options = CommonClangTidyUtil.getTrimmedOptions(myAvailableChecks);
    final Set<String> enabledNewChecks = new HashSet<>();
    for (final String check : myChecks) {
      // A check counts as enabled unless the trimmed options mark it disabled, so checks that the
      // options do not mention start out checked.
      if (!CommonClangTidyUtil.isDisabled(options, check)) {
        enabledNewChecks.add(check);
      }
    }
    return enabledNewChecks;
  }
  
  // Writes the tree state back to the inspection, preferring whole-group operations when most groups share a state
  private void updateClangTidyConfiguration() {
    // Worked example with 10 groups: 6 fully disabled, 3 fully enabled, 1 mixed. Neither of the
    // first two branches applies; 6 >= 10/2 = 5, so all groups are disabled, the 3 are re-enabled,
    // and the mixed group is written check by check. With no groups at all, the first branch fires
    // with an empty list.
    final List<String> disabledGroupNames = getDisabledGroupNames();
    if (disabledGroupNames.size() == myAllGroupNodes.size()) {
      myInspection.disableGroups(disabledGroupNames);
      return;
    } 

    final List<String> enabledGroupNames = getEnabledGroupNames();
    if (enabledGroupNames.size() == myAllGroupNodes.size()) {
      myInspection.enableGroups(enabledGroupNames);
      return;
    }
    
    final List<CheckGroupTreeNode> groupNodesWithPartialState = getGroupNodesWithPartialState();
    // Integer division matters here: with 5 groups, 5/2 = 2, so two fully disabled groups already
    // select this branch.
    if (disabledGroupNames.size() >= myAllGroupNodes.size() / 2) {
      myInspection.disableGroups(getAllGroupNames());
      myInspection.enableGroups(enabledGroupNames);
      updateParticularGroupNodes(groupNodesWithPartialState);
      return;
    }

    if (enabledGroupNames.size() >= myAllGroupNodes.size() / 2) {
      myInspection.enableGroups(getAllGroupNames());
      myInspection.disableGroups(disabledGroupNames);
      updateParticularGroupNodes(groupNodesWithPartialState);
      return;
    }
    
    // Only when neither state covers half the groups are just the groups touched in the dialog
    // rewritten, leaving the others as they are in the inspection.
    updateParticularGroupNodes(myChangedGroupNodes);
  }
  
  private void updateParticularGroupNodes(@NotNull Collection<CheckGroupTreeNode> groupNodes) {
    for (final CheckGroupTreeNode groupNode : groupNodes) {
      // A group is turned on or off as a whole if it is uniform; otherwise every check in the
      // group is passed with its own state.
      if (groupNode.allChecksDisabled()) {
        myInspection.disableAllChecksInGroup(groupNode.toString());
      } else if (groupNode.allChecksEnabled()) {
        myInspection.enableAllChecksInGroup(groupNode.toString());
      } else {
        CommonClangTidyUtil.modifyAllChecksWithSingleGroup(groupNode.getAllChecks(), myInspection);
      }
    }
  }
  
  @NotNull
  private List<String> getAllGroupNames() {
    return ContainerUtil.map(myAllGroupNodes, groupNode -> groupNode.toString());
  }
  
  @NotNull
  private List<String> getDisabledGroupNames() {
    return ContainerUtil.map(ContainerUtil.filter(myAllGroupNodes, groupNode -> groupNode.allChecksDisabled()),
                             groupNode -> groupNode.toString());
  }
  
  @NotNull 
  private List<String> getEnabledGroupNames() {
    return ContainerUtil.map(ContainerUtil.filter(myAllGroupNodes, groupNode -> groupNode.allChecksEnabled()),
                             groupNode -> groupNode.toString());
  }

  @NotNull
  private List<CheckGroupTreeNode> getGroupNodesWithPartialState() {
    // These mixed groups still need per-check writes after the whole-group operations above.
    return ContainerUtil.filter(myAllGroupNodes, groupNode -> groupNode.isPartialState());
  }

  private CheckboxTree createChecksTree() {
    final CheckedTreeNode rootNode = new CheckedTreeNode();
    // The policy propagates checks both ways: toggling a group sets all its checks, and toggling
    // checks updates the group's box.
    final CheckboxTree tree = new CheckboxTree(createTreeCellRenderer(), rootNode, new CheckboxTreeBase.CheckPolicy(true, true, true, true));
    tree.addCheckboxTreeListener(new CheckboxTreeListener() {
      @Override
      public void nodeStateChanged(@NotNull CheckedTreeNode node) {
        // Propagated changes also fire here, so a group toggle and its children all resolve to the
        // same group node in the set.
        if (node instanceof CheckTreeNode && node.getParent() instanceof CheckGroupTreeNode) {
          myChangedGroupNodes.add((CheckGroupTreeNode)node.getParent());
        } 
        else if (node instanceof CheckGroupTreeNode) {
          myChangedGroupNodes.add((CheckGroupTreeNode)node);
        }
      }
    });
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e) {
        updateHtmlDescriptionPane(tree);
      }
    });
    tree.setRootVisible(false);
    fillTreeWithData(rootNode);
    ((DefaultTreeModel)tree.getModel()).reload();
    // Speed search matches on the node's text, which is the group or check name.
    new TreeSpeedSearch(tree, true, path -> path.getLastPathComponent().toString());
    TreeUtil.expandAll(tree);
    
    return tree;
  }

  private void updateHtmlDescriptionPane(@NotNull CheckboxTree tree) {
    // Returns early when no description pane exists.
    if (mySplitter == null || myDescriptionPlaceholder == null || myHtmlDescriptionEditorPane == null) return;
    // Anything other than exactly one selected path falls back to the placeholder.
    if (tree.getSelectionPaths() == null || tree.getSelectionPaths().length != 1) {
      myHtmlUpdateQueue.queue(new InspectionDescriptionUpdate(null));
      return;
    }
    // A selected group node also gets the placeholder; only leaf check nodes have descriptions.
    if (tree.getSelectionPaths()[0].getLastPathComponent() instanceof CheckTreeNode node) {
      myHtmlUpdateQueue.queue(new InspectionDescriptionUpdate(node.toString()));
    } else {
      myHtmlUpdateQueue.queue(new InspectionDescriptionUpdate(null));
    }
  }

  private void showHtmlDescription(@NlsSafe String output, @NotNull String checkName) {
    assert myHtmlDescriptionEditorPane != null && mySplitter != null;
    // The check name is passed along with the HTML, and the browser component then replaces
    // whatever currently occupies the splitter's first slot.
    myHtmlDescriptionEditorPane.loadHTML(output, checkName);
    mySplitter.setFirstComponent(myHtmlDescriptionEditorPane.getComponent());
  }

  private void showPlaceholder(@NlsContexts.Label @NotNull String placeholderText) {
    assert myDescriptionPlaceholder != null && mySplitter != null;
    myDescriptionPlaceholder.setText(placeholderText);
    mySplitter.setFirstComponent(myDescriptionPlaceholder);
  }

  private class InspectionDescriptionUpdate extends Update {
    /**
     * The creation time orders updates, so a newer update can absorb older pending ones.
     */
    private final long timeStamp = System.currentTimeMillis();
    @Nullable private final String myCheckName;

    InspectionDescriptionUpdate(@Nullable String checkName) {
      // The check name serves as the update's identity in the merging queue; a null name stands
      // for the placeholder state.
      super(checkName);
      myCheckName = checkName;
    }

    @Override
    public boolean canEat(Update update) {
      // Only a strictly newer description update absorbs another, so after fast clicking the last
      // selection wins.
      return update instanceof InspectionDescriptionUpdate && timeStamp > ((InspectionDescriptionUpdate)update).timeStamp;
    }

    @Override
    public void run() {
      if (StringUtil.isEmpty(myCheckName)) {
        SwingUtilities.invokeLater(() -> showPlaceholder(ClangdBundle.message("clang.tidy.check.description.placeholder")));
        return;
      } 

      try {
        // A loading placeholder is shown first, because fetching the description may take a while.
        SwingUtilities.invokeLater(() -> showPlaceholder(ClangdBundle.message("clang.tidy.check.description.loading")));

        final String description = myDescriptionProvider.getHtmlDescription(myCheckName);
        SwingUtilities.invokeLater(() -> {
          // An empty or null description gives the not-available placeholder and not an empty
          // page.
          if (StringUtil.isNotEmpty(description)) {
            showHtmlDescription(description, myCheckName);
          } else {
            showPlaceholder(ClangdBundle.message("clang.tidy.check.description.not.available"));
          }
        });
      } catch (Exception e) {
        LOG.warn("Failed to update HTML description", e);
        SwingUtilities.invokeLater(() -> showPlaceholder(ClangdBundle.message("clang.tidy.check.description.not.available")));
      }
    }
  }

  private void fillTreeWithData(@NotNull CheckedTreeNode rootNode) {
    // The TreeMap sorts groups by name, while checks inside a group keep the natural order from
    // the constructor's sort.
    final TreeMap<String, List<String>> myCheckGroups = new TreeMap<>();
    
    for (final String check : myChecks) {
      final String group = CommonClangTidyUtil.getGroupName(check);
      if (myCheckGroups.containsKey(group)) {
        myCheckGroups.get(group).add(check);
      } else {
        myCheckGroups.put(group, new SmartList<>(check));
      }
    }
    
    for (final var entry : myCheckGroups.entrySet()) {
      final String group = entry.getKey();
      final Collection<String> checks = entry.getValue();
      final CheckGroupTreeNode groupNode = new CheckGroupTreeNode(group);
      
      for (final String check : checks) {
        groupNode.add(new CheckTreeNode(myInitialEnabledChecks.contains(check), check));
      }
      // The group box starts checked only when every check in it starts enabled.
      groupNode.setChecked(groupNode.allChecksEnabled());
      rootNode.add(groupNode);
      // myAllGroupNodes keeps the same sorted order and is the source for all group counts in
      // updateClangTidyConfiguration.
      myAllGroupNodes.add(groupNode);
    }
  }

  @NotNull
  private CheckboxTree.CheckboxTreeCellRenderer createTreeCellRenderer() {
    return new CheckboxTree.CheckboxTreeCellRenderer() {
      @Override
      public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        final Object userObject = ((CheckedTreeNode)value).getUserObject();
        // The hidden root has no user object and is skipped; every other node holds its name as a
        // String.
        if (userObject == null) return;
        
        final String text = (String)userObject;
        setToolTipText(getTooltipText(text));
        getTextRenderer().append(text);
      }
    };
  }

  @Nullable
  @NlsSafe
  private String getTooltipText(@NotNull String checkName) {
    // Tooltips are used only when there is no HTML pane, since the pane already shows
    // descriptions.
    if (myDescriptionProvider.hasAnyHtmlDescription()) {
      return null;
    }    
    try {
      final String tooltip = myDescriptionProvider.getTooltip(checkName);
      if (StringUtil.isEmpty(tooltip)) return null;
      // The tooltip is HTML-escaped before it is set, so its text shows literally.
      return HtmlEscapers.htmlEscaper().escape(tooltip);
    } catch (Exception e) {
      LOG.warn("Failed to get tooltip", e);
      return null;
    }
  }

  @NotNull
  private Dimension getPreferredDialogDimension() {
    // The wider size leaves room for the description pane beside the tree.
    return myDescriptionProvider.hasAnyHtmlDescription() ? new Dimension(1200, 500) : new Dimension(450, 500);
  }

  private boolean isClangTidyFilesCanOverrideDefaultSettings() {
    if (!myInspection.isPreferClangTidyFilesOverIDESettings()) return false;
    // With no project, the hint is shown, because the override cannot be ruled out.
    if (myProject == null) return true;
    final ClangTidyFilesState state = myProject.getService(ClangTidyFilesState.class);
    // The service is asked for its known .clang-tidy files, and the hint appears only if there is
    // at least one.
    return state != null && !state.getClangTidyFiles().isEmpty();
  }

  @NotNull
  private static JComponent createClangTidyFilesOverrideHint() {
    final var hint = new JBLabel(AllIcons.General.Warning, SwingConstants.LEFT);
    hint.setText(ClangdBundle.message("clang.tidy.update.settings.override"));
    return hint;
  }

  private static class CheckGroupTreeNode extends CheckedTreeNode {
    CheckGroupTreeNode(@NotNull Object userObject) {
      super(userObject);
    }
    
    @NotNull
    Map<String, Boolean> getAllChecks() {
      // Maps each child check name to its checkbox state for the per-check write in
      // updateParticularGroupNodes.
      final Map<String, Boolean> checks = new HashMap<>();
      final Enumeration<TreeNode> children = this.children();
      while (children.hasMoreElements()) {
        final TreeNode node = children.nextElement();
        if (node instanceof CheckTreeNode checkNode) {
          checks.put(checkNode.toString(), checkNode.isChecked());
        }
      }
      return checks;
    }
    
    // A group is partial when its checks hold both checked and unchecked states
    boolean isPartialState() {
      final Set<Boolean> childrenValues = Collections
        .list(this.children())
        .stream()
        .filter(n -> n instanceof CheckTreeNode)
        .map(n -> ((CheckTreeNode)n).isChecked())
        .collect(Collectors.toSet());
      // Two distinct values means at least one checked and one unchecked child.
      return childrenValues.size() == 2;
    }
    
    /**
     * For a group with no check children this returns true, as allChecksDisabled does too; groups
     * built by fillTreeWithData always have at least one check.
     */
    boolean allChecksEnabled() {
      final Enumeration<TreeNode> children = this.children();
      while (children.hasMoreElements()) {
        final TreeNode node = children.nextElement();
        if (node instanceof CheckTreeNode && !((CheckTreeNode)node).isChecked()) {
          return false;
        }
      }
      return true;
    }

    boolean allChecksDisabled() {
      final Enumeration<TreeNode> children = this.children();
      while (children.hasMoreElements()) {
        final TreeNode node = children.nextElement();
        if (node instanceof CheckTreeNode && ((CheckTreeNode)node).isChecked()) {
          return false;
        }
      }
      return true;
    }
  }

  private static class CheckTreeNode extends CheckedTreeNode {
    CheckTreeNode(boolean isChecked, @NotNull Object userObject) {
      super(userObject);
      // The initial state is set after construction from the enabled set computed in the
      // constructor.
      setChecked(isChecked);
    }
  }
  
  @NotNull
  private static JComponent createToolbarDecorator(@NotNull final CheckboxTreeBase tree) {
    final ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(tree)
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("action.expand.all"), AllIcons.Actions.Expandall) {
        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
          TreeUtil.expandAll(tree);
        }
        
        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
          // Each toolbar action touches Swing components, so its update runs on the event dispatch
          // thread.
          return ActionUpdateThread.EDT;
        }
      })
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("action.collapse.all"), AllIcons.Actions.Collapseall) {
        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
          // The trailing 0 collapses down to the group level under the hidden root.
          TreeUtil.collapseAll(tree, true, 0);
        }
        
        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
          return ActionUpdateThread.EDT;
        }
      })
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("command.select.all"), AllIcons.Actions.Selectall) {
        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
          checkTree(tree, true);
        }
        
        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
          return ActionUpdateThread.EDT;
        }
      })
      .addExtraAction(new DumbAwareActionButton(IdeBundle.message("command.unselect.all"), AllIcons.Actions.Unselectall) {
        @Override
        public void actionPerformed(@NotNull final AnActionEvent e) {
          checkTree(tree, false);
        }
        
        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
          return ActionUpdateThread.EDT;
        }
      });
    
    return toolbarDecorator.setToolbarPosition(ActionToolbarPosition.RIGHT).createPanel();    
  }

  private static void checkTree(final CheckboxTreeBase tree, final boolean checked) {
    final CheckedTreeNode rootNode = (CheckedTreeNode)tree.getModel().getRoot();
    // Setting the root's state relies on the tree's check policy to carry it to every group and
    // check, which also fires the listener that records changed groups.
    tree.setNodeState(rootNode, checked);
    tree.repaint();
  }
}
