// Stand-in for the host platform's UI designer PropertyTable: a table of the properties of containers, grouped and sorted.
package com.intellij.designer.propertyTable;

import com.intellij.designer.model.ErrorInfo;
import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.model.Property;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PropertyTable extends JBTable {
  private boolean myStriped;
  private boolean mySorted;
  private boolean myShowGroups;
  private String[] myColumnNames = {"Property", "Value"};
  protected final List<PropertiesContainer> myContainers = new ArrayList<>();
  private Property myInitialSelection;

  public void setStriped(boolean striped) {
    myStriped = striped;
  }

  public void setSorted(boolean sorted) {
    mySorted = sorted;
  }

  public void setShowGroups(boolean showGroups) {
    myShowGroups = showGroups;
  }

  public void setColumnNames(String @NotNull [] names) {
    myColumnNames = names;
  }

  /** Shows the properties of these containers. */
  public void update(@NotNull List<? extends PropertiesContainer> containers, @Nullable Property initialSelection) {
    myContainers.clear();
    myContainers.addAll(containers);
    myInitialSelection = initialSelection;
  }

  public @NotNull List<PropertiesContainer> getContainers() {
    return Collections.unmodifiableList(myContainers);
  }

  /** Runs a value change; true when it was applied. */
  protected abstract boolean doSetValue(ThrowableRunnable<Exception> runnable);

  /** Runs a reset to the default; true when it was applied. */
  protected abstract boolean doRestoreDefault(ThrowableRunnable<Exception> runnable);

  protected abstract List<ErrorInfo> getErrors(@NotNull PropertiesContainer container);

  protected abstract @NotNull TextAttributesKey getErrorAttributes(@NotNull HighlightSeverity severity);

  /** The order of the property groups: by name. */
  protected @NotNull Comparator<String> getGroupComparator() {
    return Comparator.naturalOrder();
  }
}
