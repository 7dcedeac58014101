/*
 * Shows which files a given file includes and which files include it, as two switchable trees
 * keyed by localized titles from the resource bundle. createTrees registers one tree per title,
 * and createHierarchyTreeStructure builds the contents for a title by comparing it with the
 * included-by title. setHierarchyBase records whether the base file needs no root lookup, and
 * isImplementation exposes that flag. Two toolbar actions, placed ahead of the inherited ones,
 * find the enclosing browser from the context component and choose a view by returning one of the
 * same titles.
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
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.hierarchy.OCClassHierarchyNodeDescriptor;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.awt.Component;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCIncludeHierarchyBrowser extends HierarchyBrowserBaseEx
{
  private static final Logger LOG = Logger.getInstance(OCIncludeHierarchyBrowser.class);
  /**
   * These constants are resolved once when the class loads; the static getters below read the same
   * bundle keys again on every call.
   */
  public static final String INCLUDING_HIERARCHY_TYPE = OCBundle.message("navigation.import.hierarchy.including.title");
  public static final String INCLUDED_BY_HIERARCHY_TYPE = OCBundle.message("navigation.import.hierarchy.included.title");
  /**
   * Stays false until setHierarchyBase runs and is recomputed each time the base changes.
   */
  private boolean myIsImplementation;

  public OCIncludeHierarchyBrowser(@NotNull Project project, @NotNull OCFile file)
  {
    super(project, file);
  }

  public boolean isImplementation()
  {
    return myIsImplementation;
  }

  protected void setHierarchyBase(@NotNull PsiElement element)
  {
    super.setHierarchyBase(element);

    // True only for a file for which OCInclusionContextUtil reports that no root has to be found;
    // any element that is not an OCFile gives false.
    myIsImplementation = element instanceof OCFile && !OCInclusionContextUtil.isNeedToFindRoot((OCFile)element);
  }

  @Nullable
  @Override
  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor)
  {
    // Nodes of other descriptor types map to no element; for class hierarchy descriptors the value
    // of getType is used as the node's element.
    if (!(descriptor instanceof OCClassHierarchyNodeDescriptor)) return null;
    return ((OCClassHierarchyNodeDescriptor)descriptor).getType();
  }

  @NotNull
  protected String getPrevOccurenceActionNameImpl()
  {
    final String message = OCBundle.message("navigation.import.hierarchy.previous.occurence");
    return message;
  }

  @NotNull
  protected String getNextOccurenceActionNameImpl()
  {
    final String message = OCBundle.message("navigation.import.hierarchy.next.occurence");
    return message;
  }

  @NotNull
  protected String getActionPlace()
  {
    // Reuses the type hierarchy toolbar place, matching the type hierarchy popup places installed
    // in createTrees.
    return "TypeHierarchyViewToolbar";
  }

  protected boolean isApplicableElement(@NotNull PsiElement element)
  {
    return element instanceof OCFile;
  }

  @Nullable
  protected Comparator<NodeDescriptor<?>> getComparator()
  {
    return AlphaComparator.INSTANCE;
  }

  @Nullable
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement element)
  {
    if (element instanceof OCFile) {
      // Only the included-by title selects the sub structure; every other title, the including
      // title among them, falls through to the super structure.
      if (getIncludedByHierarchyType().equals(typeName)) {
        return new OCImportSubHierarchyTreeStructure(myProject, (OCFile)element);
      }
      else {
        return new OCImportSuperHierarchyTreeStructure(myProject, (OCFile)element);
      }
    }
    // A non-file element gets no structure: the error is logged and null is returned.
    LOG.error("unexpected type: " + typeName);
    return null;
  }

  @Nullable
  protected JPanel createLegendPanel()
  {
    // No legend panel is shown for include trees.
    return null;
  }

  protected void createTrees(@NotNull Map<String, JTree> trees)
  {
    final ActionManager actionManager = ActionManager.getInstance();

    // Both trees' popup handlers share the type hierarchy popup group.
    ActionGroup group = (ActionGroup)actionManager.getAction(IdeActions.GROUP_TYPE_HIERARCHY_POPUP);
    // Each view gets its own tree and popup handler, stored under the same title that
    // createHierarchyTreeStructure and the view actions use.
    JTree tree = createTree(true);
    PopupHandler.installPopupHandler(tree, group, "TypeHierarchyViewPopup", actionManager);
    trees.put(getIncludingHierarchyType(), tree);

    tree = createTree(true);
    PopupHandler.installPopupHandler(tree, group, "TypeHierarchyViewPopup", actionManager);
    trees.put(getIncludedByHierarchyType(), tree);
  }

  protected Map<String, Supplier<String>> getPresentableNameMap() {
    Map<String, Supplier<String>> map = new HashMap<>();
    // Keys are the titles fixed at class load, while the suppliers read the bundle again each time
    // a name is shown.
    map.put(INCLUDING_HIERARCHY_TYPE, OCIncludeHierarchyBrowser::getIncludingHierarchyType);
    map.put(INCLUDED_BY_HIERARCHY_TYPE, OCIncludeHierarchyBrowser::getIncludedByHierarchyType);
    return map;
  }

  public static String getIncludingHierarchyType() { return OCBundle.message("navigation.import.hierarchy.including.title"); }

  public static String getIncludedByHierarchyType() { return OCBundle.message("navigation.import.hierarchy.included.title"); }

  protected void prependActions(@NotNull DefaultActionGroup actionGroup)
  {
    // Adds the included-by action, then the including action, before the actions the base class
    // contributes.
    actionGroup.add(new ViewIncludedHierarchyAction());
    actionGroup.add(new ViewIncludingHierarchyAction());
    super.prependActions(actionGroup);
  }


  private static abstract class ChangeViewAction extends ChangeHierarchyViewActionBase
  {
    ChangeViewAction(@NotNull Supplier<String> dynamicText, @NotNull Supplier<String> dynamicDescription, Icon icon)
    {
      super(dynamicText, dynamicDescription, icon);
    }

    @Override
    protected OCIncludeHierarchyBrowser getHierarchyBrowser(DataContext dataContext)
    {
      // Walks up from the component in the data context to the nearest enclosing include browser;
      // if there is none, the result is null.
      return UIUtil.getParentOfType(OCIncludeHierarchyBrowser.class, (Component)dataContext.getData(PlatformDataKeys.CONTEXT_COMPONENT));
    }

  }

  static class ViewIncludedHierarchyAction extends ChangeViewAction
  {
    ViewIncludedHierarchyAction() {
      // The subtypes icon marks the included-by view, and the action's text and description are
      // read through bundle message pointers when they are needed.
      super(OCBundle.messagePointer("navigation.import.hierarchy.included.action"),
            OCBundle.messagePointer("navigation.import.hierarchy.included.action.description"),
            AllIcons.Hierarchy.Subtypes);
    }

    @Override
    protected String getTypeName()
    {
      // Must match the key createTrees used for the included-by tree, or the switch would find no
      // registered tree.
      return getIncludedByHierarchyType();
    }
  }

  static class ViewIncludingHierarchyAction extends ChangeViewAction
  {
    ViewIncludingHierarchyAction() {
      // The supertypes icon marks the view of files that the base file includes.
      super(OCBundle.messagePointer("navigation.import.hierarchy.including.action"),
            OCBundle.messagePointer("navigation.import.hierarchy.including.action.description"),
            AllIcons.Hierarchy.Supertypes);
    }

    @Override
    protected String getTypeName()
    {
      // Must match the title compared in createHierarchyTreeStructure so that the super structure
      // is built for this view.
      return getIncludingHierarchyType();
    }
  }
}
