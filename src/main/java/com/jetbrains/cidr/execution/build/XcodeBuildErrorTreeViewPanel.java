/*
 * Shows Xcode build output as a tree of messages inside a tool window content, backed by an
 * XcodeBuildErrorViewStructure that holds the messages and the current filter mode. Callers on any
 * thread feed it through addMessage, closeSection and unfoldAllWarnings. Each of these moves its
 * work to the event thread and does nothing once the content manager is disposed. The right
 * toolbar built in create adds a filter dropdown whose toggles switch the structure's filter mode
 * and rebuild the tree. It also adds collapse-all and expand-all actions and one extra action
 * supplied by the caller.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.icons.AllIcons;
import com.intellij.ide.errorTreeView.ErrorTreeElement;
import com.intellij.ide.errorTreeView.ErrorViewStructure;
import com.intellij.ide.errorTreeView.NavigatableMessageElement;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.errorView.impl.ErrorViewFactoryImpl;
import com.intellij.ui.treeStructure.actions.CollapseAllAction;
import com.intellij.ui.treeStructure.actions.ExpandAllAction;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.AppCodeBundle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeBuildErrorTreeViewPanel extends NewErrorTreeViewPanel {
  /**
   * Content manager that holds this panel; its disposal makes queued updates stop, and close
   * removes the panel from it.
   */
  private final ContentManager myContentManager;

  private XcodeBuildErrorTreeViewPanel(final Project project, ContentManager contentManager) {
    super(project, null, true);
    myContentManager = contentManager;
    // Turns off the tree's built-in double-click expansion so the listener below alone decides
    // what a double click does; otherwise a double click on a navigatable node would both open the
    // source and toggle the node.
    myTree.setToggleClickCount(0);
    myTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a left-button double click is handled: it first tries to jump to the selected
        // message's location without requesting focus, and only if that selection cannot navigate
        // does it toggle the row.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
          final ErrorTreeElement treeElement = getSelectedErrorTreeElement();
          if (treeElement instanceof NavigatableMessageElement) {
            final Navigatable navigatable = ((NavigatableMessageElement)treeElement).getNavigatable();
            if (navigatable.canNavigate()) {
              navigatable.navigate(false);
              return;
            }
          }

          // The row to toggle is taken from the click point rather than from the selection, so it
          // is the node under the mouse that expands or collapses.
          final TreePath path = myTree.getPathForLocation(e.getX(), e.getY());
          if (myTree.isExpanded(path)) {
            myTree.collapsePath(path);
          }
          else {
            myTree.expandPath(path);
          }
        }
      }
    });
  }

  @Override
  protected ErrorViewStructure createErrorViewStructure(final Project project, boolean canHideWarnings) {
    return new XcodeBuildErrorViewStructure(project);
  }

  @Override
  protected boolean canHideWarnings() {
    return false;
  }

  public void close() {
    ErrorViewFactoryImpl.removeFromContentManager(myContentManager, this);
  }

  /**
   * The anonymous subclass overrides fillRightToolbarGroup to append, after the inherited actions,
   * a filter popup, collapse-all and expand-all for the tree, and then extraRightToolbarAction
   * after a separator.
   */
  public static XcodeBuildErrorTreeViewPanel create(final Project project, final AnAction extraRightToolbarAction, ContentManager contentManager) {
    return new XcodeBuildErrorTreeViewPanel(project, contentManager) {
      @Override
      protected void fillRightToolbarGroup(DefaultActionGroup group) {
        super.fillRightToolbarGroup(group);
        group.addSeparator();

        // The true argument makes the group a popup shown as one button; update resets its icon
        // and text each time the presentation is refreshed.
        DefaultActionGroup filterGroup = new DefaultActionGroup(AppCodeBundle.message("build.filterMessages.shortName"), true) {
          @Override
          public boolean isDumbAware() {
            return true;
          }

          @Override
          public void update(@NotNull AnActionEvent e) {
            super.update(e);
            Presentation presentation = e.getPresentation();
            presentation.setIcon(AllIcons.General.Filter);
            presentation.setText(AppCodeBundle.messagePointer("build.filterMessages"));
          }
        };

        // The three FilterActions behave like a radio group: each one shows as selected when its
        // mode equals the structure's current mode.
        filterGroup.add(new FilterAction(AppCodeBundle.message("build.showAllMessages"), AppCodeBundle.message("build.showAllMessages.description"), XcodeBuildErrorViewStructure.FilterMode.AllMessages));
        filterGroup.add(new FilterAction(AppCodeBundle.message("build.showAllIssues"), AppCodeBundle.message("build.showAllIssues.description"), XcodeBuildErrorViewStructure.FilterMode.IssuesOnly));
        filterGroup.add(new FilterAction(AppCodeBundle.message("build.showErrorsOnly"), AppCodeBundle.message("build.showErrorsOnly.description"), XcodeBuildErrorViewStructure.FilterMode.ErrorsOnly));

        group.add(filterGroup);

        group.add(new CollapseAllAction(myTree));
        group.add(new ExpandAllAction(myTree));

        group.addSeparator();
        group.add(extraRightToolbarAction);
      }
    };
  }

  /**
   * Safe to call from any thread, since the work is queued with invokeLaterIfNeeded; onFinished
   * runs right after the message is added, but it is skipped along with the addition if the
   * content manager was disposed in the meantime.
   */
  void addMessage(@NotNull final BuildMessage message, @Nullable BuildMessage parentMessage, boolean groupByFiles, @NotNull final Runnable onFinished) {
    UIUtil.invokeLaterIfNeeded(() -> {
      if (myContentManager.isDisposed()) {
        return;
      }

      addMessage(message, parentMessage, groupByFiles);
      onFinished.run();
    });
  }

  /**
   * Marks the section as finished in the structure and then refreshes the whole tree, both on the
   * event thread and only while the content manager is not disposed.
   */
  void closeSection(@NotNull final BuildMessage sectionMessage) {
    UIUtil.invokeLaterIfNeeded(() -> {
      if (myContentManager.isDisposed()) {
        return;
      }

      doCloseSection(sectionMessage);
      updateTree();
    });
  }

  private void doCloseSection(@NotNull BuildMessage sectionMessage) {
    getErrorViewStructure().closeSection(sectionMessage);
  }

  /**
   * Expands the tree so that every warning element returned by the structure becomes visible; like
   * the other entry points it runs on the event thread and stops if the content is disposed.
   */
  void unfoldAllWarnings() {
    UIUtil.invokeLaterIfNeeded(() -> {
      if (myContentManager.isDisposed()) {
        return;
      }

      for (ErrorTreeElement message : getErrorViewStructure().getWarningsOnly()) {
        makeVisible(message);
      }
    });
  }

  @Override
  public XcodeBuildErrorViewStructure getErrorViewStructure() {
    return (XcodeBuildErrorViewStructure)super.getErrorViewStructure();
  }

  /**
   * The structure returns every element whose display is affected by the addition, and each one is
   * pushed to the tree in turn.
   */
  private void addMessage(@NotNull BuildMessage message, @Nullable BuildMessage parentMessage, boolean groupByFiles) {
    final List<ErrorTreeElement> elementsToUpdate = getErrorViewStructure().addNavigatableMessage(message, parentMessage, groupByFiles);

    for (ErrorTreeElement element : elementsToUpdate) {
      updateAddedElement(element);
    }
  }

  /**
   * Toggle for one filter mode; the mode itself is stored in the shared structure, so these
   * actions hold no selection state of their own.
   */
  private final class FilterAction extends ToggleAction implements DumbAware {
    private final XcodeBuildErrorViewStructure.FilterMode myFilterMode;

    private FilterAction(@Nullable @Nls(capitalization = Nls.Capitalization.Title ) String text,
                         @Nullable @Nls(capitalization = Nls.Capitalization.Sentence ) String description,
                         @NotNull XcodeBuildErrorViewStructure.FilterMode filterMode) {
      super(text, description, null);
      myFilterMode = filterMode;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent event) {
      return myFilterMode == getErrorViewStructure().getFilterMode();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent event, boolean state) {
      final XcodeBuildErrorViewStructure errorViewStructure = getErrorViewStructure();
      // Deselecting is ignored and choosing the current mode again does nothing, so a mode stays
      // active until another one is picked, and the tree is rebuilt only on a real change.
      if (state && myFilterMode != errorViewStructure.getFilterMode()) {
        errorViewStructure.setFilterMode(myFilterMode);
        updateTree();
      }
    }
  }
}
