/*
 * Builds the details form for a chosen Xcode file template and reads it back as a map of option id
 * to value. When the template changes, the panel is rebuilt with one Swing control per template
 * option, then a group combo and a targets section. Each control is tagged with its option id as a
 * client property and kept in a map by id. The map lets required-option rules turn controls on and
 * off as other controls change. gatherValues reads the enabled controls, the selected targets, the
 * project name and the chosen group.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.util.BrowseFilesListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PairFunction;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.ThreeStateCheckBox;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.actions.XcodeGroupCombo;
import com.jetbrains.cidr.actions.XcodeTargetsFiller;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.templates.XcodeFileTemplate;
import com.jetbrains.cidr.xcode.templates.XcodeTemplate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract step whose subclasses supply the template, as the wizard does. The step only passes its
 * project, file and group on to a new FileDetailsComponent.
 */
public abstract class NewXcodeFileDetailsStep extends NewXcodeDetailsStep<XcodeFileTemplate> {
  private final Project myProject;
  private final PBXGroup myGroup;
  private final VirtualFile myFile;

  /**
   * Both file and group may be null; the component falls back through each null case when it picks
   * the default location.
   */
  public NewXcodeFileDetailsStep(Project project, VirtualFile file, PBXGroup group, @NotNull Disposable disposable) {
    super(disposable);

    myProject = project;
    myFile = file;
    myGroup = group;
  }

  @NotNull
  @Override
  protected NewXcodeDetailsStep<XcodeFileTemplate>.DetailsComponent createComponent() {
    return new FileDetailsComponent(myGroup, myFile, myProject);
  }

  /**
   * Panel holding the single form built for the current template, plus the lookup state that rules
   * and value gathering share.
   */
  private class FileDetailsComponent extends NewXcodeDetailsStep<XcodeFileTemplate>.DetailsComponent {
    /**
     * Last template the form was built for, so an unchanged template does not wipe the user's
     * entries.
     */
    private XcodeTemplate<?> myTemplate;
    /**
     * Filled by addComponent and read by addRequiredOptions; a later control under the same id
     * replaces the earlier entry.
     */
    private final Map<String, JComponent> myComponentsMap = new HashMap<>();
    private final VirtualFile myFile;
    private final Project myProject;
    private final PBXGroup myGroup;

    FileDetailsComponent(PBXGroup group, VirtualFile file, Project project) {
      setLayout(new BorderLayout());

      myGroup = group;
      myFile = file;
      myProject = project;
    }

    @Override
    public boolean requestFocusInInvalidField() {
      // With any set to false, only an enabled text field that is still empty qualifies.
      final JComponent component = getPreferredFocusedComponent(false);
      if (component != null) {
        // The request waits for the event queue and then for focus to settle, so pending UI work
        // cannot steal focus back.
        SwingUtilities.invokeLater(() -> IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(component, true)));
      }

      // True only when some field still needs input.
      return component != null;
    }

    @Override
    public JComponent getPreferredFocusedComponent(final boolean any) {
      // One-element array so the lambda can store its pick.
      final JComponent[] focusTarget = {null};
      iterateComponents((target, name) -> {
        final JComponent c = target;
        if (c instanceof JTextField && c.isEnabled()) {
          // With any, the first enabled text field is chosen. Otherwise the first blank one is
          // chosen: for fields holding "Foo" and "  ", any=true picks the first and any=false
          // picks the second. Returning false marks a pick, which the walk appears to treat as a
          // stop.
          if (any && focusTarget[0] == null) {
            focusTarget[0] = c;
            return false;
          }
          if (((JTextField)c).getText().trim().length() == 0) {
            focusTarget[0] = c;
            return false;
          }
        }

        return true;
      });

      return focusTarget[0];
    }

    @Override
    public Map<String, Object> gatherValues() {
      @NonNls final HashMap<String, Object> result = new HashMap<>();
      iterateComponents((target, name) -> {
        final JComponent c = target;
        final String id = name;
        // Disabled controls, such as those whose required options are unmet, are left out of the
        // result entirely.
        if (c.isEnabled()) {
          result.put(id, getValue(c));
        }
        return true;
      });

      // The form panel added by updateStateIfNeeded is the only child; before any template is
      // shown there is no child, so targets are skipped.
      if (getComponentCount() == 1) {
        Component panel = getComponent(0);
        if (panel instanceof Container) {
          // Only targets whose check state is SELECTED are collected.
          result.put("___TARGETS___", XcodeTargetsFiller.gatherTargets((Container)panel, ThreeStateCheckBox.State.SELECTED));
        }
      }

      result.put("___PROJECTNAME___", myProject.getName());
      // Expects the value stored under ___GROUP___ to be the combo's GroupTreeNode and swaps it
      // for the underlying PBXGroup.
      result.put("___GROUP___", ((XcodeGroupCombo.GroupTreeNode)result.get("___GROUP___")).getGroup());
      return result;
    }

    /**
     * No values are persisted by this step.
     */
    @Override
    public void saveValues() {
    }

    @Override
    public void updateStateIfNeeded(@Nullable final XcodeFileTemplate template) {
      // A null template or the same instance leaves the current form and its edited values
      // untouched.
      if (template == null || template == myTemplate) {
        return;
      }

      myTemplate = template;
      // Old controls are dropped before the form for the new template is built.
      removeAll();

      final XcodeGroupCombo comboBox = new XcodeGroupCombo(myProject);
      // The combo's selection is restored from the given group, or from the file path when a file
      // was given.
      comboBox.restoreSelectedGroup(myGroup, myFile == null ? null : myFile.getPath());
      String path = null;
      if (myGroup != null) {
        path = myGroup.resolvePath();
      }

      // Location fallback: group path, then the file's own folder (a directory itself, else its
      // parent), then the combo's selected group. For example, with no group and file /p/src/a.m,
      // the path becomes /p/src.
      if (path == null) {
        if (myFile != null) {
          path = myFile.isDirectory() ? myFile.getPath() : myFile.getParent().getPath();
        }
        else {
          PBXGroup selectedGroup = comboBox.getSelectedGroup();
          if (selectedGroup != null) {
            path = selectedGroup.resolvePath();
          }
        }
      }

      // Last resort is the path of the project or workspace file, which must exist here.
      if (path == null) {
        VirtualFile directory = XcodeMetaData.getInstance(myProject).getProjectOrWorkspaceFile();
        assert directory != null;
        path = directory.getPath();
      }

      // Effectively final copy so the anonymous consumer can read it.
      final String finalPath = path;
      final FormBuilder builder = FormBuilder.createFormBuilder().setAlignLabelOnRight(true);
      final XcodeFileTemplate.OptionConsumer consumer = new XcodeFileTemplate.OptionConsumer() {
        @Override
        public void consume(final Type type, final String id, @Nls @NlsContexts.Label final @Nullable String title,
                            @NlsContexts.Tooltip
                            final String tooltip,
                            final Object value,
                            final Object _default, boolean defaultEnabled) {
          // Each option type maps to a control. A COMBO is a fixed list, and a CHECKBOX default is
          // parsed so only a case-insensitive "true" starts it checked.
          switch (type) {
            case COMBO:
              addCombo(builder, title, tooltip, id, (List<String>)value, (String)_default, false);
              break;
            case CHECKBOX:
              addCheckbox(builder, title, tooltip, id, Boolean.parseBoolean((String)_default));
              break;
            case CLASS:
              if (value != null) {
                // A CLASS option with a list becomes an editable combo, so the user can pick a
                // name or type a new one.
                addCombo(builder, title, tooltip, id, (List<String>)value, (String)_default, true);
                break;
              }
              // without a class list, falls through to a plain text field
            case TEXT:
              // The location option gets a folder field prefilled with the resolved path instead
              // of the template default.
              if ("___LOCATION___".equals(id)) {
                addPathField(builder, title, tooltip, id, finalPath);
              }
              else {
                addField(builder, title, tooltip, id, (String)_default);
              }
              break;
          }
        }


        @Override
        public void addRequiredOptions(final String id, final Map<String, Object> requirementOptions) {
          // Only ids already added by consume are handled, so an option must be consumed before
          // its requirements are declared; otherwise the call does nothing.
          final JComponent component = myComponentsMap.get(id);
          if (component == null) return;
          // The control is enabled only if, for each requirement whose value is a List, the
          // required control's current value is in that list. Non-list requirements are ignored.
          // With {"lang": ["Swift"]}, the control is on only while the lang control reads "Swift".
          final Runnable checkRequiredOptions = () -> {
            for (Map.Entry<String,Object> entry : requirementOptions.entrySet()) {
              JComponent requiredComponent = myComponentsMap.get(entry.getKey());
              final Object obj = entry.getValue();
              if (obj instanceof List) {
                final List<Object> values = (List<Object>)obj;
                if (!values.contains(getValue(requiredComponent))) {
                  component.setEnabled(false);
                  return;
                }
              }
            }
            component.setEnabled(true);
          };
          // Run once so the initial enabled state matches the defaults.
          checkRequiredOptions.run();

          ItemListener itemListener = e -> checkRequiredOptions.run();

          DocumentAdapter documentListener = new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull final DocumentEvent e) {
              checkRequiredOptions.run();
            }
          };
          // Every required control gets a listener, so any change re-runs the check. Combos get
          // both an item listener and a document listener on their editor, which also covers text
          // typed into editable ones.
          for (Map.Entry<String,Object> entry : requirementOptions.entrySet()) {
            JComponent requiredComponent = myComponentsMap.get(entry.getKey());
            if (requiredComponent instanceof JCheckBox) {
              ((JCheckBox)requiredComponent).addItemListener(itemListener);
            } else if (requiredComponent instanceof JComboBox) {
              JComboBox<?> comboBox = (JComboBox<?>)requiredComponent;
              comboBox.addItemListener(itemListener);

              Component editorComponent = comboBox.getEditor().getEditorComponent();
              final JTextComponent textComponent = (JTextComponent)editorComponent;
              textComponent.getDocument().addDocumentListener(documentListener);
            } else if (requiredComponent instanceof JTextField) {
              final JTextField textField = (JTextField)requiredComponent;
              textField.getDocument().addDocumentListener(documentListener);
            }
          }
        }
      };
      // The template calls back into the consumer for its options, building the form rows in
      // order.
      template.iterateOptions(consumer);

      // Tagged like the other controls, so its node is gathered under ___GROUP___.
      comboBox.putClientProperty("TEMPLATE_KEY", "___GROUP___");
      builder.addLabeledComponent(AppCodeBundle.message("project.wizard.group"), comboBox);

      PBXGroup selectedGroup = comboBox.getSelectedGroup();
      PBXProjectFile file = selectedGroup.getFile();
      // Targets are listed for the project file that owns the selected group.
      XcodeTargetsFiller.createTargetsSection(file, comboBox, builder, null, null, true);

      // This panel becomes the single child that gatherValues inspects for targets.
      add(builder.getPanel(), BorderLayout.CENTER);
    }

    /**
     * Text field with a browse button that opens a single-folder chooser writing back into the
     * same field.
     */
    private TextFieldWithBrowseButton addPathField(FormBuilder builder, @Nls @NlsContexts.Label final @Nullable String title,
                                                   @NlsContexts.Tooltip
                                                   final String tooltip, String identifier, @Nls final String defaultValue) {
      return addComponent(builder, title, identifier, tooltip, defaultValue, (given0, given1) -> {
        final JTextField textField = new JTextField(given1);

        return new TextFieldWithBrowseButton(textField,
                                             new BrowseFilesListener(textField,
                                                                     AppCodeBundle.message("project.wizard.choose.folder.title"),
                                                                     AppCodeBundle.message("project.wizard.choose.folder"),
                                                                     FileChooserDescriptorFactory.createSingleFolderDescriptor()));
      });
    }

    private JComboBox<String> addCombo(FormBuilder builder, @Nls @NlsContexts.Label final @Nullable String title,
                                       @NlsContexts.Tooltip
                                       final String tooltip, String identifier, final List<String> value,
                                       final String defaultValue, boolean isEditable) {
      return addComponent(builder, title, identifier, tooltip, defaultValue, (given0, given1) -> {
        final JComboBox<String> cb = new JComboBox<>(ArrayUtilRt.toStringArray(value));

        // A null default selects the first list item.
        cb.setSelectedItem(given1 == null ? cb.getModel().getElementAt(0) : given1);
        if (isEditable) {
          cb.setEditable(true);
          // The 40-asterisk prototype fixes the editable combo's preferred width no matter how
          // long its entries are.
          cb.setPrototypeDisplayValue(StringUtil.repeatSymbol('*', 40));
        }

        return cb;
      });
    }

    private JTextField addField(FormBuilder builder, @Nls @NlsContexts.Label final @Nullable String title,
                                @NlsContexts.Tooltip
                                final String tooltip, String identifier, @Nls @NlsContexts.Label final String defaultValue) {
      return addComponent(builder, title, identifier, tooltip, defaultValue, (given0, given1) -> new JTextField(given1));
    }

    private JCheckBox addCheckbox(FormBuilder builder, @Nls @NlsContexts.Checkbox final @Nullable String title,
                                  @NlsContexts.Tooltip
                                  final String tooltip, final String identifier, final Boolean defaultValue) {
      // The title is shown as the checkbox's own text, so the form row gets an empty label.
      return addComponent(builder, "", identifier, tooltip, defaultValue, (given0, given1) -> new JCheckBox(title, given1));
    }

    /**
     * Shared by the four add helpers: the factory builds the control from title and default, then
     * it gets its tooltip, its id tag and its map entry before being added as a labeled row.
     */
    private <T extends JComponent, V> T addComponent(FormBuilder b, @Nls final @Nullable String title,
                                                                    final String identifier,
                                                                    @NlsContexts.Tooltip
                                                                    final String tooltip,
                                                                    final V defaultValue,
                                                                    final PairFunction<String, V, T> fun) {
      T result = fun.fun(title, defaultValue);
      assert result != null;
      result.setToolTipText(tooltip);
      result.putClientProperty("TEMPLATE_KEY", identifier);
      myComponentsMap.put(identifier, result);
      b.addLabeledComponent(title, result);

      return result;
    }
  }
}
