// Stand-in for the host platform's TextConsoleBuilderImpl: makes a console for the project and adds the builder's filters to it.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class TextConsoleBuilderImpl extends TextConsoleBuilder {
  private final Project myProject;
  private final List<Filter> myFilters = new ArrayList<>();
  private boolean myIsViewer;

  public TextConsoleBuilderImpl(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @NotNull ConsoleView getConsole() {
    ConsoleView console = createConsole();
    for (Filter filter : myFilters) {
      console.addMessageFilter(filter);
    }
    return console;
  }

  /**
   * The platform also hands the console the scope and the predefined-filter setting; this stub
   * passes only the project and the viewer flag.
   */
  protected @NotNull ConsoleView createConsole() {
    return new ConsoleViewImpl(myProject, myIsViewer);
  }

  @Override
  public void addFilter(@NotNull Filter filter) {
    myFilters.add(filter);
  }

  @Override
  public void setViewer(boolean isViewer) {
    myIsViewer = isViewer;
  }

  public boolean isViewer() {
    return myIsViewer;
  }

  protected @NotNull Project getProject() {
    return myProject;
  }

  protected @NotNull List<Filter> getFilters() {
    return myFilters;
  }

  protected @NotNull com.intellij.psi.search.GlobalSearchScope getScope() {
    return com.intellij.psi.search.GlobalSearchScope.allScope(myProject);
  }

  protected boolean isUsePredefinedMessageFilter() {
    return true;
  }
}
