/*
 * Shows the include hierarchy of a C-family file in one of two trees that the user can switch
 * between: the included-by view and the including view. The base browser class calls createTrees
 * to build both trees and createHierarchyTreeStructure to fill the view chosen by its localized
 * type name. The two toolbar actions find this browser through DATA_KEY in the action's data
 * context and switch to the view their getTypeName returns. setHierarchyBase also records a flag
 * that callers read through isImplementation.
 */
package com.jetbrains.cidr.lang.hierarchy.include;

import com.intellij.icons.AllIcons;
import com.intellij.ide.hierarchy.ChangeHierarchyViewActionBase;
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.AlphaComparator;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.hierarchy.OCClassHierarchyNodeDescriptor;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCIncludeHierarchyBrowser extends HierarchyBrowserBaseEx {
  private static final Logger LOG = Logger.getInstance(OCIncludeHierarchyBrowser.class);

  /**
   * Both constants are resolved once, when the class loads. The static getters further down
   * resolve the same message keys again on every call.
   */
  public static final String INCLUDING_HIERARCHY_TYPE = OCBundle.message("navigation.import.hierarchy.including.title");
  public static final String INCLUDED_BY_HIERARCHY_TYPE = OCBundle.message("navigation.import.hierarchy.included.title");

  /**
   * Keyed by this class's name. getBrowserDataKey hands this name to the base class, and
   * ChangeViewAction reads the browser back through the same key, so the two must stay in step.
   */
  public static final DataKey<OCIncludeHierarchyBrowser> DATA_KEY = DataKey.create(OCIncludeHierarchyBrowser.class.getName());

  private boolean myIsImplementation;

  public OCIncludeHierarchyBrowser(@NotNull Project project, @NotNull OCFile file) {
    super(project, file);
  }

  public boolean isImplementation() {
    return myIsImplementation;
  }

  @Override
  protected void setHierarchyBase(@NotNull PsiElement element) {
    super.setHierarchyBase(element);
    // The flag is recomputed each time the base changes. It is true only for an OCFile for which
    // OCInclusionContextUtil reports that no root needs to be found; any other element sets it to
    // false.
    myIsImplementation = element instanceof OCFile && !OCInclusionContextUtil.isNeedToFindRoot((OCFile)element);
  }

  @Override
  protected @Nullable PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    // Nodes that are not OCClassHierarchyNodeDescriptor map to no element. Such nodes therefore
    // yield null instead of a PSI element for the base class to act on.
    if (!(descriptor instanceof OCClassHierarchyNodeDescriptor)) return null;
    return ((OCClassHierarchyNodeDescriptor)descriptor).getType();
  }

  @NotNull
  @Override
  protected String getPrevOccurenceActionNameImpl() {
    return OCBundle.message("navigation.import.hierarchy.previous.occurence");
  }

  @NotNull
  @Override
  protected String getNextOccurenceActionNameImpl() {
    return OCBundle.message("navigation.import.hierarchy.next.occurence");
  }

  @NotNull
  @Override
  protected String getBrowserDataKey() {
    return DATA_KEY.getName();
  }

  @NotNull
  @Override
  protected String getActionPlace() {
    // Reuses the toolbar place string of the type hierarchy view, so toolbar actions see the same
    // place as in that view.
    return "TypeHierarchyViewToolbar";
  }

  @Override
  protected boolean isApplicableElement(@NotNull PsiElement element) {
    return element instanceof OCFile;
  }

  @Override
  protected @Nullable Comparator<NodeDescriptor<?>> getComparator() {
    // Sibling nodes in both trees are sorted alphabetically by their displayed text.
    return AlphaComparator.INSTANCE;
  }

  @Override
  protected @Nullable HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement element) {
    if (element instanceof OCFile) {
      // Any type name other than the included-by name falls through to the super structure. This
      // includes the including name and any unknown name, so only a non-OCFile element reaches the
      // error branch.
      if (getIncludedByHierarchyType().equals(typeName)) {
        return new OCImportSubHierarchyTreeStructure(myProject, (OCFile)element);
      } else {
        return new OCImportSuperHierarchyTreeStructure(myProject, (OCFile)element);
      }
    }
    else {
      LOG.error("unexpected type: " + typeName);
      return null;
    }
  }

  @Nullable
  @Override
  protected JPanel createLegendPanel() {
    // Returning null means this browser shows no legend panel.
    return null;
  }

  @Override
  protected void createTrees(@NotNull Map<String, JTree> trees) {
    ActionManager actionManager = ActionManager.getInstance();
    // Both trees share the type hierarchy popup group, so a change to the group shows in both trees.
    ActionGroup group = (ActionGroup)actionManager.getAction(IdeActions.GROUP_TYPE_HIERARCHY_POPUP);

    JTree includingTree = createTree(true);
    PopupHandler.installPopupHandler(includingTree, group, "TypeHierarchyViewPopup", actionManager);
    // Each tree is stored under the name resolved at this call. getPresentableNameMap keys its
    // entries by the static constants, and both read the same message key.
    trees.put(getIncludingHierarchyType(), includingTree);

    JTree includedTree = createTree(true);
    PopupHandler.installPopupHandler(includedTree, group, "TypeHierarchyViewPopup", actionManager);
    trees.put(getIncludedByHierarchyType(), includedTree);
  }

  @Override
  protected Map<String, Supplier<String>> getPresentableNameMap() {
    HashMap<String, Supplier<String>> map = new HashMap<>();
    // The suppliers resolve the display name each time they are asked, not when the map is built.
    map.put(INCLUDING_HIERARCHY_TYPE, OCIncludeHierarchyBrowser::getIncludingHierarchyType);
    map.put(INCLUDED_BY_HIERARCHY_TYPE, OCIncludeHierarchyBrowser::getIncludedByHierarchyType);
    return map;
  }

  @Override
  protected void prependActions(@NotNull DefaultActionGroup actionGroup) {
    // The two view-switch actions are added before the base class's own actions, so they appear
    // first in the toolbar.
    actionGroup.add(new ViewIncludedHierarchyAction());
    actionGroup.add(new ViewIncludingHierarchyAction());
    super.prependActions(actionGroup);
  }

  /**
   * Switches the browser to the included-by view and uses the subtypes icon for it.
   */
  static class ViewIncludedHierarchyAction extends ChangeViewAction {
    ViewIncludedHierarchyAction() {
      super(OCBundle.messagePointer("navigation.import.hierarchy.included.action"),
            OCBundle.messagePointer("navigation.import.hierarchy.included.action.description"),
            AllIcons.Hierarchy.Subtypes);
    }

    @Override
    protected String getTypeName() {
      return getIncludedByHierarchyType();
    }
  }

  /**
   * Switches the browser to the including view and uses the supertypes icon for it.
   */
  static class ViewIncludingHierarchyAction extends ChangeViewAction {
    ViewIncludingHierarchyAction() {
      super(OCBundle.messagePointer("navigation.import.hierarchy.including.action"),
            OCBundle.messagePointer("navigation.import.hierarchy.including.action.description"),
            AllIcons.Hierarchy.Supertypes);
    }

    @Override
    protected String getTypeName() {
      return getIncludingHierarchyType();
    }
  }

  private abstract static class ChangeViewAction extends ChangeHierarchyViewActionBase {
    ChangeViewAction(@NotNull Supplier<String> dynamicText, @NotNull Supplier<String> dynamicDescription, Icon icon) {
      super(dynamicText, dynamicDescription, icon);
    }

    @Override
    protected OCIncludeHierarchyBrowser getHierarchyBrowser(DataContext context) {
      // Returns null when the data context carries no include hierarchy browser under DATA_KEY.
      return DATA_KEY.getData(context);
    }
  }

  public static String getIncludingHierarchyType() {
    return OCBundle.message("navigation.import.hierarchy.including.title");
  }
  public static String getIncludedByHierarchyType() {
    return OCBundle.message("navigation.import.hierarchy.included.title");
  }
}
