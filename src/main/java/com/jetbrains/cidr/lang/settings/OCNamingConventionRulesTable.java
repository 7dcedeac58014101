/*
 * Backs a settings table in which each row is one naming-convention rule, shown in six columns:
 * entity kinds, naming style, visibility, specifier, prefix and suffix. Each column is a static
 * ColumnInfo. The enum-set columns use CheckboxListTableCellRenderer, which shows the chosen
 * values as text and, when edited, opens a ListPopup of checkboxes. The style column uses a combo
 * box, and the prefix and suffix columns use text fields checked by validateTextField both while
 * typing and again in setValue. reset fills the rows from the settings through copyRules, getRules
 * returns copyRules of the rows, isModified compares the two, and apply writes the result back.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.execution.util.ListTableWithButtons;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.ComboBoxTableRenderer;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.ui.cellvalidators.ValidationUtils;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.table.ComponentsListFocusTraversalPolicy;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNamingConventionRulesTable extends ListTableWithButtons<NamingConventionRule> {
  /**
   * Always editable. Both the renderer and the editor are new CheckboxListTableCellRenderer
   * instances built from the rule's current set. ANY is the default value: the popup leaves it out
   * of its checkboxes and falls back to it when nothing is checked.
   */
  private static final ColumnInfo<NamingConventionRule, EnumSet<NamingConventionRule.EntityKind>> ENTITY_KIND_COLUMN =
      new ColumnInfo<NamingConventionRule, EnumSet<NamingConventionRule.EntityKind>>("Entity Kind") {
        @Override
        public EnumSet<NamingConventionRule.EntityKind> valueOf(NamingConventionRule rule) {
          return rule.getEntityKind();
        }

        @Override
        public TableCellRenderer getRenderer(NamingConventionRule rule) {
          return new CheckboxListTableCellRenderer<>(rule.getEntityKind(), NamingConventionRule.EntityKind.values(),
              NamingConventionRule.EntityKind.ANY);
        }

        @Override
        public TableCellEditor getEditor(NamingConventionRule rule) {
          // The rule's current set becomes the editor's initial value, so if editing stops without
          // pressing Add in the popup, setValue receives the same set back.
          return new CheckboxListTableCellRenderer<>(rule.getEntityKind(), NamingConventionRule.EntityKind.values(),
              NamingConventionRule.EntityKind.ANY);
        }

        @Override
        public boolean isCellEditable(NamingConventionRule rule) {
          return true;
        }

        @Override
        public void setValue(NamingConventionRule rule, EnumSet<NamingConventionRule.EntityKind> entityKind) {
          rule.setEntityKind(entityKind);
        }

        // Widens the column enough for the drop-down arrow painted at the right edge of the cell,
        // as computed by getAdditionalTableCellWidth.
        public int getAdditionalWidth() {
          return getAdditionalTableCellWidth();
        }
      };

  private static final ColumnInfo<NamingConventionRule, NamingConventionStyle> NAMING_CONVENTION_STYLE_COLUMN =
      new ColumnInfo<NamingConventionRule, NamingConventionStyle>("Naming Convention") {
        @Override
        public NamingConventionStyle valueOf(NamingConventionRule rule) {
          return rule.getNamingConventionStyle();
        }

        @Override
        public TableCellRenderer getRenderer(NamingConventionRule rule) {
          // Drawing the cell only needs the current value, so the renderer's combo holds just this
          // rule's style.
          return new MyComboBoxTableRenderer<>(new NamingConventionStyle[]{rule.getNamingConventionStyle()});
        }

        @Override
        public TableCellEditor getEditor(NamingConventionRule rule) {
          // The editor lists every style except LISP_CASE, so LISP_CASE cannot be picked here. A
          // rule that already has it still renders it, because the renderer is built from the
          // rule's own value.
          return new MyComboBoxTableRenderer<>(Arrays.stream(NamingConventionStyle.values()).filter(
              s -> s != NamingConventionStyle.LISP_CASE).toArray(NamingConventionStyle[]::new));
        }

        @Override
        public boolean isCellEditable(NamingConventionRule rule) {
          return true;
        }

        @Override
        public void setValue(NamingConventionRule rule, NamingConventionStyle namingConventionStyle) {
          rule.setNamingConventionStyle(namingConventionStyle);
        }

        public int getAdditionalWidth() {
          return getAdditionalTableCellWidth();
        }
      };

  /**
   * Applies only when isVisibilityApplicable is true. Otherwise valueOf, getRenderer and getEditor
   * all return null and isCellEditable returns false, so the cell has no value and cannot be
   * edited.
   */
  private static final ColumnInfo<NamingConventionRule, EnumSet<NamingConventionRule.Visibility>> VISIBILITY_COLUMN =
      new ColumnInfo<NamingConventionRule, EnumSet<NamingConventionRule.Visibility>>("Visibility") {
        @Override
        public EnumSet<NamingConventionRule.Visibility> valueOf(NamingConventionRule rule) {
          return rule.isVisibilityApplicable() ? rule.getVisibility() : null;
        }

        @Override
        public TableCellRenderer getRenderer(NamingConventionRule rule) {
          return rule.isVisibilityApplicable() ?
              new CheckboxListTableCellRenderer<>(rule.getVisibility(), NamingConventionRule.Visibility.values(),
                  NamingConventionRule.Visibility.ANY) : null;
        }

        @Override
        public TableCellEditor getEditor(NamingConventionRule rule) {
          return rule.isVisibilityApplicable() ?
              new CheckboxListTableCellRenderer<>(rule.getVisibility(), NamingConventionRule.Visibility.values(),
                  NamingConventionRule.Visibility.ANY) : null;
        }

        @Override
        public boolean isCellEditable(NamingConventionRule rule) {
          return rule.isVisibilityApplicable();
        }

        @Override
        public void setValue(NamingConventionRule rule, EnumSet<NamingConventionRule.Visibility> visibility) {
          rule.setVisibility(visibility);
        }

        public int getAdditionalWidth() {
          return getAdditionalTableCellWidth();
        }
      };

  /**
   * Gated by isSpecifierApplicable in the same way the visibility column is gated by
   * isVisibilityApplicable.
   */
  private static final ColumnInfo<NamingConventionRule, EnumSet<NamingConventionRule.Specifier>> SPECIFIER_COLUMN =
      new ColumnInfo<NamingConventionRule, EnumSet<NamingConventionRule.Specifier>>("Specifier") {
        @Override
        public EnumSet<NamingConventionRule.Specifier> valueOf(NamingConventionRule rule) {
          return rule.isSpecifierApplicable() ? rule.getSpecifier() : null;
        }

        @Override
        public TableCellRenderer getRenderer(NamingConventionRule rule) {
          return rule.isSpecifierApplicable() ?
              new CheckboxListTableCellRenderer<>(rule.getSpecifier(), NamingConventionRule.Specifier.values(),
                  NamingConventionRule.Specifier.ANY) : null;
        }

        @Override
        public TableCellEditor getEditor(NamingConventionRule rule) {
          return rule.isSpecifierApplicable() ?
              new CheckboxListTableCellRenderer<>(rule.getSpecifier(), NamingConventionRule.Specifier.values(),
                  NamingConventionRule.Specifier.ANY) : null;
        }

        @Override
        public boolean isCellEditable(NamingConventionRule rule) {
          return rule.isSpecifierApplicable();
        }

        @Override
        public void setValue(NamingConventionRule rule, EnumSet<NamingConventionRule.Specifier> specifier) {
          rule.setSpecifier(specifier);
        }

        public int getAdditionalWidth() {
          return getAdditionalTableCellWidth();
        }
      };

  private static final ColumnInfo<NamingConventionRule, String> PREFIX_COLUMN =
      new ColumnInfo<NamingConventionRule, String>("Prefix") {
        @Override
        public String valueOf(NamingConventionRule rule) {
          return rule.getCustomPrefix();
        }

        @Override
        public TableCellRenderer getRenderer(NamingConventionRule rule) {
          return new DefaultTableCellRenderer();
        }

        @Override
        public TableCellEditor getEditor(NamingConventionRule rule) {
          ExtendableTextField cellEditor = new ExtendableTextField();
          cellEditor.putClientProperty("JComponent.compactHeight", Boolean.TRUE);
          // Gives live error feedback under the prefix rules while the user types; the check is
          // repeated in setValue.
          installValidator(true, cellEditor);
          return new DefaultCellEditor(cellEditor);
        }

        @Override
        public boolean isCellEditable(NamingConventionRule rule) {
          return true;
        }

        @Override
        public void setValue(NamingConventionRule rule, String prefix) {
          // Invalid text is silently dropped and the rule keeps its previous prefix. For example,
          // "1ab" returns the "must start" message, so nothing is stored. Empty text validates to
          // null, so an empty entry clears the prefix.
          if (StringUtil.isEmpty(validateTextField(prefix, true)))
            rule.setCustomPrefix(prefix);
        }

        public int getAdditionalWidth() {
          return getAdditionalTableCellWidth();
        }
      };

  private static final ColumnInfo<NamingConventionRule, String> SUFFIX_COLUMN =
      new ColumnInfo<NamingConventionRule, String>("Suffix") {
        @Override
        public String valueOf(NamingConventionRule rule) {
          return rule.getCustomSuffix();
        }

        @Override
        public TableCellRenderer getRenderer(NamingConventionRule rule) {
          return new DefaultTableCellRenderer();
        }

        @Override
        public TableCellEditor getEditor(NamingConventionRule rule) {
          ExtendableTextField cellEditor = new ExtendableTextField();
          cellEditor.putClientProperty("JComponent.compactHeight", Boolean.TRUE);
          // Suffixes skip the first-character rule, so "1x" is accepted here but would be rejected
          // as a prefix.
          installValidator(false, cellEditor);
          return new DefaultCellEditor(cellEditor);
        }

        @Override
        public boolean isCellEditable(NamingConventionRule rule) {
          return true;
        }

        @Override
        public void setValue(NamingConventionRule rule, String suffix) {
          // As with the prefix, text that fails validateTextField never reaches the rule.
          if (StringUtil.isEmpty(validateTextField(suffix, false)))
            rule.setCustomSuffix(suffix);
        }

        public int getAdditionalWidth() {
          return getAdditionalTableCellWidth();
        }
      };

  public List<NamingConventionRule> getRules() {
    // Settings receive what copyRules returns rather than the table's own element list; isModified
    // and apply both go through this method.
    return NamingConventionRule.copyRules(getElements());
  }

  public boolean isModified(@NotNull OCCodeStyleSettings settings) {
    // Depends on List.equals and therefore on NamingConventionRule.equals; any difference in order
    // or content counts as modified.
    return !settings.NAMING_CONVENTION_RULES.equals(getRules());
  }

  public void apply(@NotNull OCCodeStyleSettings settings) {
    settings.NAMING_CONVENTION_RULES = getRules();
  }

  public void reset(@NotNull OCCodeStyleSettings settings) {
    // Replaces every current row with what copyRules produces from the stored rules.
    setValues(NamingConventionRule.copyRules(settings.NAMING_CONVENTION_RULES));
  }

  @Override
  @Nullable
  protected AnActionButtonRunnable createAddAction() {
    // Adding a row does not insert createElement directly. It shows an entity-kind popup with
    // nothing checked, and a rule is added only when Add is pressed; closing the popup any other
    // way adds nothing.
    return button -> {
      ListPopup<NamingConventionRule.EntityKind> popup =
          new ListPopup<NamingConventionRule.EntityKind>(EnumSet.noneOf(NamingConventionRule.EntityKind.class),
              NamingConventionRule.EntityKind.values(),
              NamingConventionRule.EntityKind.ANY) {
            public void onAddAction() {
              // The popup turns an empty selection into {ANY}, so the new rule always has at least
              // one kind. The other fields get defaults: ANY visibility and specifier, CAMEL_CASE,
              // and empty prefix and suffix.
              addNewElement(new NamingConventionRule(EnumSet.copyOf(getSelectedPopupValues()),
                  EnumSet.of(NamingConventionRule.Visibility.ANY),
                  EnumSet.of(NamingConventionRule.Specifier.ANY), "", NamingConventionStyle.CAMEL_CASE,
                  ""));
            }
          };
      popup.showPopup(button.getContextComponent());
    };
  }

  @Override
  protected ListTableModel createListModel() {
    // The order of this array fixes the column order and the model's column indices.
    return new ListTableModel(
        new ColumnInfo[]{ENTITY_KIND_COLUMN, NAMING_CONVENTION_STYLE_COLUMN, VISIBILITY_COLUMN, SPECIFIER_COLUMN,
            PREFIX_COLUMN, SUFFIX_COLUMN});
  }

  @Override
  protected NamingConventionRule createElement() {
    // Default rule: ANY for entity kind, visibility and specifier, CAMEL_CASE, and empty prefix
    // and suffix.
    return new NamingConventionRule(
        NamingConventionRule.EntityKind.ANY, NamingConventionRule.Visibility.ANY,
        NamingConventionRule.Specifier.ANY, "", NamingConventionStyle.CAMEL_CASE,
        "");
  }

  @Override
  protected boolean isEmpty(NamingConventionRule element) {
    // No rule is ever treated as an empty row.
    return false;
  }

  @Override
  protected NamingConventionRule cloneElement(NamingConventionRule variable) {
    // Cloning goes through the copy constructor, the same one the Copy action uses.
    return new NamingConventionRule(variable);
  }

  @Override
  protected boolean canDeleteElement(NamingConventionRule selection) {
    return true;
  }

  protected ToolbarDecorator createToolbarDecorator() {
    // Moves the add, remove and move buttons below the table.
    return super.createToolbarDecorator().setToolbarPosition(ActionToolbarPosition.BOTTOM);
  }

  @NotNull
  protected AnActionButton[] createExtraActions() {
    // Adds the Copy button next to the standard buttons.
    return new AnActionButton[]{createRuleDuplicationAction()};
  }

  protected boolean isUpDownSupported() {
    // Rows can be reordered with the up and down buttons.
    return true;
  }

  protected boolean shouldEditRowOnCreation() {
    // New rows are not opened for editing; the add popup has already chosen their entity kinds.
    return false;
  }

  @NotNull
  private AnActionButton createRuleDuplicationAction() {
    AnActionButton action =
        new ToolbarDecorator.ElementActionButton(IdeBundle.message("button.copy"), AllIcons.Actions.Copy) {
          public boolean isDumbAware() {
            return true;
          }

          public void actionPerformed(@NotNull AnActionEvent e) {
            // Duplicates each selected rule with the copy constructor and adds it through
            // addNewElement.
            for (NamingConventionRule selectedRule : getSelection()) {
              addNewElement(new NamingConventionRule(selectedRule));
            }
          }
        };
    // Binds the platform's standard Duplicate shortcut to this action.
    action.setShortcut(CommonShortcuts.getDuplicate());
    return action;
  }

  /**
   * Attaches a ComponentValidator that re-runs validateTextField on every document change. It
   * toggles the error icon extension and returns a ValidationInfo while text is invalid. The
   * validator's lifetime is tied to a Disposable that is disposed once the field leaves the table.
   */
  private static void installValidator(boolean isPrefix, @NotNull ExtendableTextField textField) {
    Disposable disposable = Disposer.newDisposable();
    textField.addAncestorListener(new AncestorListener() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
      }

      @Override
      public void ancestorRemoved(AncestorEvent event) {
        // ancestorRemoved also fires when some higher ancestor is removed; only disposing when the
        // field itself has no parent keeps the validator alive while the field is still attached.
        if (textField.getParent() == null) {
          Disposer.dispose(disposable);
        }
      }

      @Override
      public void ancestorMoved(AncestorEvent event) {
      }
    });
    (new ComponentValidator(disposable)).withValidator(() -> {
      String text = textField.getText();
      String errorMessage = validateTextField(text, isPrefix);
      boolean hasError = StringUtil.isNotEmpty(errorMessage);
      // Shows or hides the error icon inside the field, in step with the returned ValidationInfo.
      ValidationUtils.setExtension(textField, ValidationUtils.ERROR_EXTENSION, hasError);
      return hasError ? new ValidationInfo(errorMessage, textField) : null;
    }).andRegisterOnDocumentListener(textField).installOn(textField);
  }

  /**
   * Returns null or an error message. Prefixes must start with a letter or '_', and all text may
   * contain only letters, digits and '_'. Character.isLetter accepts any Unicode letter, not just
   * ASCII.
   */
  private static String validateTextField(@NotNull final String text, final boolean isPrefix) {
    // Empty text counts as valid, which is how a prefix or suffix is cleared.
    if (StringUtil.isEmpty(text))
      return null;
    // The second check runs only if the first found nothing, so at most one message is returned.
    // For example, the prefix "1-a" gets the "must start" message, not the character message.
    String errorMessage = null;
    // Prefix must starts with letter or '_'
    if (isPrefix && !Character.isLetter(text.charAt(0)) && text.charAt(0) != '_')
      errorMessage = "Prefix must start with letter or '_' symbol";
    // Suffix or prefix must contains only letters, digits or '_' chars
    if (StringUtil.isEmpty(errorMessage) && !text.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_'))
      errorMessage = (isPrefix ? "Prefix" : "Suffix") + " must contain only letters or digits or '_' symbols";
    // A null result means valid; callers test with isEmpty or isNotEmpty rather than against null.
    return errorMessage;
  }

  private static int getAdditionalTableCellWidth() {
    // Padding of 12 scaled pixels plus the arrow icon's width, shared by every column.
    return JBUIScale.scale(12) + AllIcons.General.ArrowDown.getIconWidth();
  }

  /**
   * A combo serving as both renderer and editor; the overrides only change the border.
   */
  private static class MyComboBoxTableRenderer<T> extends ComboBoxTableRenderer<T> {
    MyComboBoxTableRenderer(T[] values) {
      super(values);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
      // Uses the focused-cell border only on the focused cell, matching the checkbox-list cells.
      setBorder(hasFocus ?
                UIManager.getBorder("Table.focusSelectedCellHighlightBorder") :
                UIManager.getBorder("Table.cellNoFocusBorder"));
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
      // While being edited, the cell always has focus, so the focused border is used without
      // checking.
      setBorder(UIManager.getBorder("Table.focusSelectedCellHighlightBorder"));
      return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
  }

  /**
   * A JLabel that acts as both renderer and editor for EnumSet cells. When rendering, it draws the
   * value the table passes in. When editing, it opens a ListPopup and keeps that popup's result in
   * mySelectedValues, which getCellEditorValue returns.
   */
  private static class CheckboxListTableCellRenderer<T extends Enum<T> & NamingConventionRule.TextPresentableEnum<T>>
      extends JLabel
      implements TableCellRenderer, TableCellEditor, JBPopupListener {

    /**
     * Starts as the rule's set passed to the constructor and is replaced only when Add is pressed
     * in the popup.
     */
    @NotNull
    private EnumSet<T> mySelectedValues;
    @NotNull
    private final T[] myAllValues;
    @NotNull
    private final T myDefaultValue;
    /**
     * Lets hidePopup close a popup that is still open when editing stops or is cancelled.
     */
    @Nullable
    private WeakReference<ListPopup> myPopupRef;

    /**
     * Created lazily and then reused for every notification, since its only content is this
     * source.
     */
    @Nullable
    private ChangeEvent myChangeEvent = null;
    @NotNull
    private final EventListenerList myListenerList = new EventListenerList();

    CheckboxListTableCellRenderer(@NotNull EnumSet<T> selectedValues,
                                  @NotNull T[] allValues,
                                  @NotNull T defaultValue) {
      mySelectedValues = selectedValues;
      myAllValues = allValues;
      myDefaultValue = defaultValue;

      setFont(UIUtil.getButtonFont());
      setBorder(JBUI.Borders.empty(0, 5));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
      // The value is the column's valueOf result for this row, an EnumSet of the same enum type.
      customizeComponent((EnumSet<T>)value, table, isSelected, hasFocus);
      return this;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
      EnumSet<T> typedValue = (EnumSet<T>)value;
      customizeComponent(typedValue, table, isSelected, true);

      // Deferred so that the popup opens after the table has placed this label in the cell, which
      // lets showUnderneathOf position the popup relative to it.
      ApplicationManager.getApplication().invokeLater(() -> showPopup(typedValue));
      return this;
    }

    private void customizeComponent(EnumSet<T> selectedValues, JTable table, boolean isSelected, boolean hasFocus) {
      setOpaque(true);
      // EnumSet iterates in declaration order, so two chosen values always join as "First, Second"
      // in enum order, whatever order they were checked in.
      setText(selectedValues.stream().map(v -> ((NamingConventionRule.TextPresentableEnum<?>)v).toPresentableText())
                  .collect(Collectors.joining(", ")));
      setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
      setBorder(hasFocus ?
                UIManager.getBorder("Table.focusSelectedCellHighlightBorder") :
                UIManager.getBorder("Table.cellNoFocusBorder"));
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // The arrow is drawn only when there is text, so an empty set shows a blank cell.
      if (!StringUtil.isEmpty(getText())) {
        Rectangle r = getBounds();
        Insets i = getInsets();
        // Right-aligned inside the insets and centred vertically. For example, with a height of
        // 24, zero top and bottom insets and a 16-pixel icon, y = (24 - 16) / 2 = 4.
        final int x = r.width - i.right - AllIcons.General.ArrowDown.getIconWidth();
        final int y = i.top + (r.height - i.top - i.bottom - AllIcons.General.ArrowDown.getIconHeight()) / 2;
        AllIcons.General.ArrowDown.paintIcon(this, g, x, y);
      }
    }

    @Override
    @Nullable
    public Object getCellEditorValue() {
      return mySelectedValues;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
      // A mouse starts editing only on a double-click; keyboard and other events start it right
      // away.
      if (anEvent instanceof MouseEvent) {
        return ((MouseEvent)anEvent).getClickCount() >= 2;
      }
      else {
        return true;
      }
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
      return true;
    }

    @Override
    public boolean stopCellEditing() {
      // Listeners are told first, and the table then reads getCellEditorValue and stores it
      // through setValue; the popup is closed afterwards.
      fireEditingStopped();
      hidePopup();
      return true;
    }

    @Override
    public void cancelCellEditing() {
      fireEditingCanceled();
      hidePopup();
    }

    @Override
    public void addCellEditorListener(CellEditorListener l) {
      myListenerList.add(CellEditorListener.class, l);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
      myListenerList.remove(CellEditorListener.class, l);
    }

    private void fireEditingStopped() {
      Object[] listeners = myListenerList.getListenerList();
      // EventListenerList keeps pairs of class and listener in one array, so the loop steps by
      // two, starting at the last pair. The most recently added listener is notified first.
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == CellEditorListener.class) {
          if (myChangeEvent == null) {
            myChangeEvent = new ChangeEvent(this);
          }
          ((CellEditorListener)listeners[i + 1]).editingStopped(myChangeEvent);
        }
      }
    }

    private void fireEditingCanceled() {
      Object[] listeners = myListenerList.getListenerList();
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
        if (listeners[i] == CellEditorListener.class) {
          if (myChangeEvent == null) {
            myChangeEvent = new ChangeEvent(this);
          }
          ((CellEditorListener)listeners[i + 1]).editingCanceled(myChangeEvent);
        }
      }
    }

    protected void showPopup(EnumSet<T> selectedValues) {
      ListPopup<T> popup = new ListPopup<T>(selectedValues, myAllValues, myDefaultValue) {
        public void onAddAction() {
          // Stores the popup's selection before stopping, so the table reads the new set rather
          // than the old one.
          mySelectedValues = getSelectedPopupValues();
          stopCellEditing();
        }
      };
      myPopupRef = new WeakReference<>(popup);
      popup.showPopup(this);
    }

    private void hidePopup() {
      if (myPopupRef != null) {
        ListPopup popup = myPopupRef.get();
        if (popup != null) {
          popup.hidePopup();
        }
      }
      // Cleared even when the popup has already been collected or closed, so a later call does
      // nothing.
      myPopupRef = null;
    }
  }

  /**
   * Builds a checkbox popup for every enum value except the default. Pressing Add stores the
   * checked set, calls the subclass's onAddAction, and closes the popup; subclasses read the
   * result through getSelectedPopupValues.
   */
  private abstract static class ListPopup<T extends Enum<T> & NamingConventionRule.TextPresentableEnum<T>> {
    @NotNull
    private EnumSet<T> mySelectedValues;
    @NotNull
    private final T[] myAllValues;
    @NotNull
    private final T myDefaultValue;
    private WeakReference<JBPopup> myPopupRef;

    ListPopup(@NotNull EnumSet<T> selectedValues,
              @NotNull T[] allValues,
              @NotNull T defaultValue) {
      mySelectedValues = selectedValues;
      myAllValues = allValues;
      myDefaultValue = defaultValue;
    }

    public abstract void onAddAction();

    public void showPopup(@NotNull Component targetComponent) {
      JPanel panel = new JPanel(new VerticalFlowLayout());
      Map<T, JCheckBox> selectedValuesMap = new HashMap<>();

      List<Component> components = new ArrayList<>();
      for (T value : myAllValues) {
        // The default value (ANY) gets no checkbox; it is expressed by leaving every box
        // unchecked.
        if (!value.equals(myDefaultValue)) {
          // A box starts checked when its value is in the current selection; for the add-row popup
          // that selection is empty.
          JBCheckBox checkBox = new JBCheckBox(value.toPresentableText(), mySelectedValues.contains(value));
          panel.add(checkBox);
          components.add(checkBox);
          selectedValuesMap.put(value, checkBox);
        }
      }

      JButton addButton = new JButton("Add");
      // The checkboxes come first and Add last, and this list drives the focus order. It is never
      // empty, because Add is always included.
      components.add(addButton);
      addButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          List<T> selectedValues =
              selectedValuesMap.entrySet().stream().filter(entry -> entry.getValue().isSelected()).map(entry -> entry.getKey())
                  .collect(Collectors.toList());

          // Nothing checked yields {default}, for example {ANY}. Although the HashMap's iteration
          // order is arbitrary, EnumSet.copyOf always orders the values by declaration.
          mySelectedValues = selectedValues.isEmpty() ? EnumSet.of(myDefaultValue) : EnumSet.copyOf(selectedValues);

          // onAddAction runs first so it sees the new selection. In the cell editor, its
          // stopCellEditing already closes the popup and clears myPopupRef, so the hidePopup call
          // below then does nothing.
          onAddAction();
          hidePopup();
        }
      });
      panel.add(addButton);

      panel.setFocusTraversalKeysEnabled(true);
      panel.setFocusCycleRoot(true);
      panel.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent e) {
          // Moves focus from the panel to its first component, the first checkbox or, if there is
          // none, Add.
          components.get(0).requestFocus();
        }

        public void focusLost(FocusEvent e) {
        }
      });
      // Tab order follows the components list: checkboxes first, then Add.
      panel.setFocusTraversalPolicy(new ComponentsListFocusTraversalPolicy() {
        @NotNull
        protected List<Component> getOrderedComponents() {
          return components;
        }
      });
      panel.requestFocusInWindow();

      JBPopup popup =
          JBPopupFactory.getInstance().createComponentPopupBuilder(panel, panel).setFocusable(true).setRequestFocus(true).createPopup();
      myPopupRef = new WeakReference<>(popup);
      // Appears below the target, which is the toolbar button or the table cell's label.
      popup.showUnderneathOf(targetComponent);
    }

    public void hidePopup() {
      if (myPopupRef != null) {
        JBPopup popup = myPopupRef.get();
        // Only cancels a popup that is still visible; closing by other means never calls
        // onAddAction, so the selection stays unchanged.
        if (popup != null && popup.isVisible()) {
          popup.cancel();
        }
        myPopupRef = null;
      }
    }

    @NotNull
    public EnumSet<T> getSelectedPopupValues() {
      // Returns the set passed to the constructor until Add is pressed, and the set built at Add
      // afterwards.
      return mySelectedValues;
    }
  }
}
