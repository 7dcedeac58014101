// Stand-in for the host platform's ChangeHierarchyViewActionBase: a toolbar action that switches its browser to one hierarchy view.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class ChangeHierarchyViewActionBase extends AnAction {
  protected ChangeHierarchyViewActionBase(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  protected abstract String getTypeName();

  protected abstract @Nullable HierarchyBrowserBaseEx getHierarchyBrowser(DataContext context);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    HierarchyBrowserBaseEx browser = getHierarchyBrowser(e.getDataContext());
    if (browser != null) browser.changeView(getTypeName());
  }
}
