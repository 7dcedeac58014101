// Stand-in for the host platform's ListTableWithButtons: an editable table of elements with add, remove and extra buttons.
package com.intellij.execution.util;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ListTableModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of the model's rows under a toolbar panel that is built on the first getComponent.
 */
public abstract class ListTableWithButtons<T> {
  private final TableView<T> myTableView;
  private JComponent myPanel;

  @SuppressWarnings("unchecked")
  protected ListTableWithButtons() {
    myTableView = new TableView<>((ListTableModel<T>)createListModel());
  }

  protected abstract ListTableModel createListModel();

  protected abstract T createElement();

  protected abstract boolean isEmpty(T element);

  protected abstract T cloneElement(T variable);

  protected abstract boolean canDeleteElement(T selection);

  protected @Nullable AnActionButtonRunnable createAddAction() {
    return button -> addNewElement(createElement());
  }

  protected @NotNull AnActionButton @NotNull [] createExtraActions() {
    return new AnActionButton[0];
  }

  /**
   * Nothing here reads this, unlike the platform's class, which drops the toolbar's up and down
   * buttons when it is false.
   */
  protected boolean isUpDownSupported() {
    return false;
  }

  protected boolean shouldEditRowOnCreation() {
    return true;
  }

  protected ToolbarDecorator createToolbarDecorator() {
    ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myTableView);
    AnActionButtonRunnable add = createAddAction();
    if (add != null) decorator.setAddAction(add::run);
    decorator.setRemoveAction(button -> removeSelected());
    for (AnActionButton action : createExtraActions()) {
      action.setContextComponent(myTableView);
      decorator.addExtraAction(action);
    }
    return decorator;
  }

  public @NotNull JComponent getComponent() {
    if (myPanel == null) myPanel = createToolbarDecorator().createPanel();
    return myPanel;
  }

  public @NotNull TableView<T> getTableView() {
    return myTableView;
  }

  public @NotNull List<T> getElements() {
    return new ArrayList<>(myTableView.getListTableModel().getItems());
  }

  public void setValues(@NotNull List<? extends T> values) {
    myTableView.getListTableModel().setItems(new ArrayList<>(values));
  }

  /**
   * Only appends the row; the platform's class also selects the new row and starts editing it when
   * shouldEditRowOnCreation allows.
   */
  protected void addNewElement(T element) {
    myTableView.getListTableModel().addRow(element);
  }

  protected @NotNull List<T> getSelection() {
    return myTableView.getSelectedObjects();
  }

  private void removeSelected() {
    List<T> items = new ArrayList<>(myTableView.getListTableModel().getItems());
    for (T selected : getSelection()) {
      if (canDeleteElement(selected)) items.remove(selected);
    }
    setValues(items);
  }
}
