// Stand-in for the host platform's ToolbarDecorator: puts a list in a panel with add/remove/extra
// buttons; the panel holds the list and a button for each action, by the action's text, which performs it.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.intellij.ide.DataManager;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ToolbarDecorator {
  private final JComponent myComponent;
  private final List<AnAction> myExtraActions = new ArrayList<>();
  private Consumer<AnActionButton> myAddAction;
  private Consumer<AnActionButton> myRemoveAction;
  private ActionToolbarPosition myPosition = ActionToolbarPosition.TOP;
  private Dimension myMinimumSize;

  private ToolbarDecorator(@NotNull JComponent component) {
    myComponent = component;
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull JComponent list) {
    return new ToolbarDecorator(list);
  }

  public @NotNull ToolbarDecorator setToolbarPosition(@NotNull ActionToolbarPosition position) {
    myPosition = position;
    return this;
  }

  public @NotNull ToolbarDecorator setPanelBorder(@Nullable Border border) {
    // The border is ignored in this stub; the platform's decorator puts it on the panel.
    return this;
  }

  public @NotNull ToolbarDecorator setScrollPaneBorder(@Nullable Border border) {
    // Ignored here as well; the platform's decorator puts this border on the scroll pane.
    return this;
  }

  public @NotNull ToolbarDecorator setAddAction(@Nullable Consumer<AnActionButton> action) {
    myAddAction = action;
    return this;
  }

  public @NotNull ToolbarDecorator setRemoveAction(@Nullable Consumer<AnActionButton> action) {
    myRemoveAction = action;
    return this;
  }

  public @NotNull ToolbarDecorator addExtraAction(@NotNull AnAction action) {
    myExtraActions.add(action);
    return this;
  }

  public @NotNull ToolbarDecorator setMinimumSize(@Nullable Dimension size) {
    myMinimumSize = size;
    return this;
  }

  public @NotNull ToolbarDecorator setButtonComparator(String @NotNull ... actionNames) {
    // The order is ignored in this stub, so buttons appear as added, not sorted by these action
    // names as in the platform's decorator.
    return this;
  }

  public @NotNull JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    if (myMinimumSize != null) panel.setMinimumSize(myMinimumSize);
    JPanel toolbar = myActionsPanel;
    if (myAddAction != null && myAddActionEnabled) {
      toolbar.add(button(actionButton(myAddActionName != null ? myAddActionName : CommonActionsPanel.Buttons.ADD.getText(), myAddAction, null)));
    }
    if (myRemoveAction != null) {
      JButton remove = button(actionButton(myRemoveActionName != null ? myRemoveActionName : CommonActionsPanel.Buttons.REMOVE.getText(), myRemoveAction,
                                           myRemoveActionUpdater));
      toolbar.add(remove);
      // as the host's: enabled while the list has a selection
      ListSelectionModel selection = myComponent instanceof JList<?> list ? list.getSelectionModel() : myComponent instanceof JTable table ? table.getSelectionModel() : null;
      if (selection != null) {
        remove.setEnabled(!selection.isSelectionEmpty());
        selection.addListSelectionListener(e -> remove.setEnabled(!selection.isSelectionEmpty()));
      }
    }
    for (AnAction action : myExtraActions) toolbar.add(button(action));
    panel.add(toolbar, switch (myPosition) {
      case TOP -> BorderLayout.NORTH;
      case BOTTOM -> BorderLayout.SOUTH;
      case LEFT -> BorderLayout.WEST;
      case RIGHT -> BorderLayout.EAST;
    });
    return panel;
  }

  /** The add or remove action: runs [run] with itself when the updater allows it. */
  private static AnActionButton actionButton(String text, Consumer<AnActionButton> run, @Nullable AnActionButtonUpdater updater) {
    return new AnActionButton(text, null) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The updater is only asked on a click here, so a refused click does nothing; the
        // platform's decorator asks it on updates to enable or disable the button.
        if (updater == null || updater.isEnabled(e)) run.accept(this);
      }
    };
  }

  /** The toolbar's button of the action, by its text: performs it with the list's data context when its update leaves it enabled. */
  private JButton button(AnAction action) {
    if (action instanceof AnActionButton actionButton) actionButton.setContextComponent(myComponent);
    JButton button = new JButton(action.getTemplateText());
    button.addActionListener(e -> {
      AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "ToolbarDecoratorToolbar", DataManager.getInstance().getDataContext(myComponent));
      action.update(event);
      if (event.getPresentation().isEnabled()) action.actionPerformed(event);
    });
    return button;
  }

  /** A button acting on the selected element of the list. */
  public abstract static class ElementActionButton extends AnActionButton {
    public ElementActionButton(@Nullable String text, @Nullable Icon icon) {
      super(text, icon);
    }

    @Override
    public abstract void actionPerformed(@NotNull AnActionEvent e);
  }

  private String myAddActionName;
  private boolean myDownActionEnabled = true;
  private final JPanel myActionsPanel = new JPanel();

  public @NotNull ToolbarDecorator setAddActionName(@Nullable String name) {
    myAddActionName = name;
    return this;
  }

  public @NotNull ToolbarDecorator disableDownAction() {
    // This stub never makes up or down buttons, so this flag and the up one change nothing, unlike
    // the platform's decorator.
    myDownActionEnabled = false;
    return this;
  }

  private String myRemoveActionName;
  private boolean myUpActionEnabled = true;

  public @NotNull ToolbarDecorator setRemoveActionName(@Nullable String name) {
    myRemoveActionName = name;
    return this;
  }

  private boolean myAddActionEnabled = true;
  private AnActionButtonUpdater myRemoveActionUpdater;

  public @NotNull ToolbarDecorator disableAddAction() {
    myAddActionEnabled = false;
    return this;
  }

  /** Decides when the remove action is enabled. */
  public @NotNull ToolbarDecorator setRemoveActionUpdater(@Nullable AnActionButtonUpdater updater) {
    myRemoveActionUpdater = updater;
    return this;
  }

  public @NotNull ToolbarDecorator disableUpAction() {
    myUpActionEnabled = false;
    return this;
  }

  /** The panel the toolbar actions are shown in. */
  public @NotNull JPanel getActionsPanel() {
    return myActionsPanel;
  }
}
