/*
 * Builds the options form of a wizard step that creates an Xcode project or adds a target to an
 * existing one, driven by an XcodeProjectTemplate. Each time a different template is shown, the
 * form is rebuilt: every template option becomes a label, checkbox, text field or combo,
 * registered in myComponentsMap under its identifier. Links between components are then installed:
 * checkbox-driven enabling, labels computed from text fields, and combos whose entries depend on
 * other combos' selections. When a project file is given, project and associated-target pickers
 * are added, and their selections rewrite the class prefix and the constrained fields. Values
 * survive template switches through mySavedValues, while persisted values and the base path are
 * stored by saveValues.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.PairFunction;
import com.intellij.util.SystemProperties;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingFormat;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeIconUtil;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.templates.XcodeProjectTemplate;
import com.jetbrains.cidr.xcode.templates.XcodeTemplateUtil;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard step over project templates whose form is a ProjectDetailsComponent; subclasses supply
 * the rest of the step.
 */
public abstract class NewXcodeProjectDetailsStep extends NewXcodeDetailsStep<XcodeProjectTemplate> {
  /**
   * When non-null, the form gains a project picker preselected to this file and, if the template
   * asks for it, an associated-target picker.
   */
  @Nullable private final PBXProjectFile myProjectFile;

  protected NewXcodeProjectDetailsStep(@NotNull Disposable parent, @Nullable PBXProjectFile projectFile) {
    super(parent);
    myProjectFile = projectFile;
  }

  @Override
  @NotNull
  protected DetailsComponent createComponent() {
    return new ProjectDetailsComponent();
  }

  /**
   * One form component per step, rebuilt by updateStateIfNeeded for each new template; every
   * lookup between components goes through the option identifier keys of myComponentsMap.
   */
  private final class ProjectDetailsComponent extends DetailsComponent {
    /**
     * Client property key on text fields holding the text that stands in for the field inside
     * synchronized labels when the field is blank.
     */
    @NonNls private static final String EMPTY_REPLACEMENT = "EMPTY_REPLACEMENT";
    /**
     * Client property key holding a Boolean that is true unless the template marked the option as
     * not persisted.
     */
    @NonNls private static final String PERSISTED = "PERSISTED";
    /**
     * Client property key holding the text a component showed before an associated-target
     * constraint first overwrote it; saveOldValues prefers it over the current text.
     */
    @NonNls private static final String VALUE_TO_SAVE = "VALUE_TO_SAVE";

    private XcodeProjectTemplate myCurrentTemplate;
    /**
     * Maps option identifier to its component, plus the "__PROJECT__" and "__ASSOCIATEDTARGET__"
     * pickers; cleared on every rebuild.
     */
    private final Map<String, JComponent> myComponentsMap = new HashMap<>();
    /**
     * Values carried across template switches within the session; starts as a copy of the
     * persisted values.
     */
    private Map<String, Object> mySavedValues = new HashMap<>();
    /**
     * The subset of values that saveValues writes to NewXcodeProjectSettings.
     */
    private Map<String, Object> myPersistedValues = new HashMap<>();
    /**
     * For each combo identifier, a plist mapping each of its values to the selections of other
     * options that value requires.
     */
    private final Map<String, Plist> myRequiredOptionsForValues = new HashMap<>();
    /**
     * For each combo identifier, its value-to-description map, used to re-add entries that
     * requirement filtering removed.
     */
    private final Map<String, Map<String, String>> myValueDescriptions = new HashMap<>();
    /**
     * Overridden option values reported by the template; each consume call replaces it, so the map
     * from the last option is kept.
     */
    private Map<String, String> myOverriddenOptions = Collections.emptyMap();

    /**
     * Remembered parent folder for new projects, loaded from PropertiesComponent with the user
     * home as fallback.
     */
    private String myBasePath;
    @NonNls private static final String PROJECT_BASE_PATH = "NewXcodeProjectBasePath";

    /**
     * Values are loaded before any template is shown so the first rebuild can restore them.
     */
    private ProjectDetailsComponent() {
      setLayout(new BorderLayout());
      loadValues();
    }

    @Override
    public void saveValues() {
      // Current component states must be copied into myPersistedValues before that map is written
      // out.
      saveOldValues();

      NewXcodeProjectSettings.getSettings().setData(myPersistedValues);

      final PropertiesComponent properties = PropertiesComponent.getInstance();
      final String projectPath = getProjectPath();
      if (projectPath != null) {
        // Stores the parent folder of the product path, unless the path equals the remembered base
        // path itself; for example "/work/apps/Demo" stores "/work/apps".
        properties.setValue(PROJECT_BASE_PATH, myBasePath != null && myBasePath.equals(projectPath) ? myBasePath : new File(projectPath).getParent(), null);
      }
    }

    @Nullable
    private String getProjectPath() {
      // Null when the current template defines no "productPath" option.
      final TextFieldWithBrowseButton c = (TextFieldWithBrowseButton)myComponentsMap.get("productPath");
      return c == null ? null : c.getText().trim();
    }

    private void loadValues() {
      myPersistedValues = NewXcodeProjectSettings.getSettings().getData();
      // A separate copy, so session-only values never leak into the persisted map.
      mySavedValues = new HashMap<>(myPersistedValues);

      final PropertiesComponent properties = PropertiesComponent.getInstance();
      myBasePath = properties.getValue(PROJECT_BASE_PATH, SystemProperties.getUserHome());
    }


    @Override
    public void updateStateIfNeeded(@Nullable final XcodeProjectTemplate template) {
      // Reselecting the same template instance keeps the current form and the user's edits.
      if (template == null || myCurrentTemplate == template) {
        return;
      }
      // Has to run before the map is cleared, since it reads the old template's components.
      saveOldValues();
      myCurrentTemplate = template;
      myComponentsMap.clear();
      myRequiredOptionsForValues.clear();
      myValueDescriptions.clear();
      myOverriddenOptions.clear();
      // Drops the previous template's panel before the new one is built.
      removeAll();

      // Dependencies and synchronizations are collected first and installed after every option
      // exists, because they look up components that may be declared later.
      final List<Couple<String>> dependencies = new ArrayList<>();
      final List<Couple<String>> synchronization = new ArrayList<>();
      final FormBuilder builder = FormBuilder.createFormBuilder()
        .setFormLeftIndent(10)
        .setHorizontalGap(10)
        .setAlignLabelOnRight(true);


      template.iterateOptions(new XcodeProjectTemplate.OptionConsumer() {
        @Override
        public void consume(@NotNull final Type type,
                            @NotNull final String identifier,
                            @Nls @Nullable final String title,
                            @Nullable final Object value,
                            @Nullable final Object defaultValue,
                            @Nullable final List<String> dependsOnIdentifiers,
                            @Nullable final String emptyReplacement,
                            final boolean required,
                            final boolean notPersisted,
                            @Nls @Nullable String tooltip,
                            @NotNull Map<String, String> overridden,
                            @Nullable Plist requiredOptionsForValues) {
          // Casts follow the option type: labels and fields take a String default, checkboxes a
          // Boolean, popups a value-to-description map.
          switch (type) {
            case STATIC:
              addLabel(builder, title, identifier, (String)defaultValue, notPersisted, tooltip);
              break;
            case CHECKBOX:
              addCheckbox(builder, title, identifier, (Boolean)defaultValue, notPersisted, tooltip);
              break;
            case TEXT:
              final JTextField field = addField(builder, title, identifier, (String)defaultValue, notPersisted, tooltip);
              // Read back by installSynchronization when this field's text is empty.
              field.putClientProperty(EMPTY_REPLACEMENT, emptyReplacement);
              break;
            case POPUP:
              //noinspection unchecked
              addCombo(builder, title, identifier, (Map<String, String>)value, (String)defaultValue, notPersisted, tooltip);
              break;
          }

          if (dependsOnIdentifiers != null) {
            for (final String on : dependsOnIdentifiers) {
              // Options whose value the template overrides are not wired as masters.
              if (!overridden.containsKey(on)) {
                dependencies.add(Couple.of(identifier, on));
              }
            }
          }
          // A default containing a ___VARIABLE token marks a label whose text is computed from
          // other fields.
          if (defaultValue instanceof String && ((String)defaultValue).contains("___VARIABLE")) {
            synchronization.add(Couple.of(identifier, (String)defaultValue));
          }
          if (requiredOptionsForValues != null) {
            myRequiredOptionsForValues.put(identifier, requiredOptionsForValues);
          }
          myOverriddenOptions = overridden;
        }
      });

      // The project and associated-target pickers appear only when adding to an existing project.
      if (myProjectFile != null) {
        builder.addSeparator();
        addComponent(builder, AppCodeBundle.message("project.wizard.project"), "__PROJECT__", myProjectFile, true,
                     AppCodeBundle.message("project.wizard.project.to.add.target"), (@Nls String name, PBXProjectFile selectedFile) -> {
            List<PBXProjectFile> projects = XcodeMetaData.getInstance(myProjectFile.getProject()).getAllProjects(PBXProjectFile.COMPARATOR);
            // The given file is put first if it is absent from the project list, working on a copy
            // so the returned list is left unchanged.
            if (!projects.contains(selectedFile)) {
              projects = new ArrayList<>(projects);
              projects.add(0, selectedFile);
            }
            JComboBox<PBXProjectFile> result = new ComboBox<>(new CollectionComboBoxModel<>(projects, selectedFile));
            result.addItemListener(new ItemListener() {
              @Override
              public void itemStateChanged(final ItemEvent e) {
                // A new project selection replaces the class prefix and recomputes which targets
                // can be associated.
                updateClassPrefixForSelectedProject(result);
                refreshAssocTargets();
              }
            });

            result.setRenderer(SimpleListCellRenderer.create((label, value, index) -> {
              if (value != null) {
                label.setIcon(XcodeIconUtil.getIcon(value, 0));
                label.setText(value.getName());
              }
            }));
            return result;
        });

        final Plist assocTargetSpec = template.getAssociatedTargetSpec();
        if(assocTargetSpec != null) {
          final @NlsSafe String title = assocTargetSpec.getString("PopUpTitle");
          final @NlsSafe String tooltip = assocTargetSpec.getString("PopUpDescription");
          addComponent(builder, title, "__ASSOCIATEDTARGET__", null, true, tooltip, (String name, PBXTarget target) -> {
            ComboBox<PBXNativeTarget> result = new ComboBox<>();
            result.setRenderer(SimpleListCellRenderer.create((label, value, index) -> {
              if (value != null) {
                label.setIcon(XcodeIconUtil.getIcon(value));
                label.setText(value.getName());
              } else {
                label.setText(AppCodeBundle.message("project.wizard.associated.target.none"));
              }
            }));
            result.addItemListener(new ItemListener() {
              @Override
              public void itemStateChanged(ItemEvent e) {
                updateAssociatedTargetConstraints((PBXNativeTarget)result.getSelectedItem());
              }
            });
            return result;
          });
          // Filled only after both pickers are registered, since the refresh reads the
          // "__PROJECT__" selection.
          refreshAssocTargets();
        }
      }

      for (Couple<String> each : dependencies) {
        installDependency(each.first, each.second);
      }
      for (Couple<String> each : synchronization) {
        installSynchronization(each.first, each.second);
      }
      add(builder.getPanel(), BorderLayout.NORTH);
      // Restores saved values over the template defaults, then reapplies the class prefix and the
      // target constraints.
      restoreValues();

      // A null identifier excludes no option, so every combo with requirements is filtered against
      // the initial selections.
      updateRequiredOptionsForValues(null);
    }

    /**
     * Keeps the native targets of the selected project whose product type is allowed and at least
     * one of whose build configurations has a base SDK on an allowed platform; a null entry is
     * added for "none". A missing list gives an empty set, so only "none" remains.
     */
    public void refreshAssocTargets() {
      final Plist assocTargetSpec = myCurrentTemplate.getAssociatedTargetSpec();
      if(assocTargetSpec != null) {
        final List<String> platformIds = (List<String>)assocTargetSpec.get("AllowablePlatforms");
        final Set<ApplePlatform> platforms =
          platformIds != null
          ? platformIds.stream().map(AppleSdkManager.getInstance()::findPlatformByID).collect(Collectors.toSet())
          : Collections.emptySet();

        final List<String> _productTypeIds = (List<String>)assocTargetSpec.get("AllowableProductTypes");
        final Set<String> productTypeIds = _productTypeIds == null ? Collections.emptySet() : new HashSet<>(_productTypeIds);

        // Throws if no "__PROJECT__" picker exists; the callers shown run only when the pickers
        // were built.
        final PBXProjectFile projectFile = (PBXProjectFile)((ComboBox<?>)myComponentsMap.get("__PROJECT__")).getSelectedItem();
        if(projectFile != null) {
          List<PBXNativeTarget> targets =
            projectFile.getTargets(PBXNativeTarget.class)
              .stream()
              .filter(it -> productTypeIds.contains(it.getProductTypeId()))
              .filter(it -> it.getBuildConfigurations().stream()
                .map(conf -> XCBuildSettings.getRawBuildSettings(conf).getBaseSdk())
                .filter(sdk -> sdk != null)
                .anyMatch(sdk -> platforms.contains(sdk.getPlatform().getBasePlatform())))
              .collect(Collectors.toList());

          // null stands for "no associated target"
          targets.add(null);

          final ComboBox<PBXNativeTarget> comboBox = (ComboBox<PBXNativeTarget>)myComponentsMap.get("__ASSOCIATEDTARGET__");
          // A fresh model replaces the old list on every refresh.
          comboBox.setModel(new CollectionComboBoxModel<>(targets));

          // Constrained fields are reapplied for whatever is selected in the new model.
          updateAssociatedTargetConstraints((PBXNativeTarget)comboBox.getSelectedItem());
        }
      }
    }

    /**
     * Walks the template with processRecursively and applies every OptionConstraints entry to the
     * option it names: text fields are enabled per ConstraintType, and the entry's Value has its
     * ___ASSOCIATEDTARGET_name___ macro expanded from the target. For example,
     * "___ASSOCIATEDTARGET_bundleIdentifier___.ext" with a target bundle id "my.App" gives
     * "my.App.ext"; with no target the macro expands to "", giving ".ext".
     */
    private void updateAssociatedTargetConstraints(@Nullable final PBXNativeTarget associatedTarget) {
      final XcodeProjectTemplate projectTemplate = getTemplate();
      if(projectTemplate == null) return;

      projectTemplate.processRecursively(template -> {
        Object constraints = template.getProps().get("OptionConstraints");
        if(constraints instanceof List) {
          for (@NonNls Dictionary constraint : (List<Dictionary>)constraints) {
            JComponent component = myComponentsMap.get((constraint.getNotNullString("Identifier")));
            // Constraints on options absent from this form are skipped.
            if(component == null) continue;

            if(component instanceof JTextField) {
              String constraintType = constraint.getNotNullString("ConstraintType");
              switch (constraintType) {
                case "RequirementIfAssociatedTarget":
                  // editable only when there's no associated target
                  component.setEnabled(associatedTarget == null);
                  break;
                case "DefaultIfAssociatedTarget":
                  // always editable
                  component.setEnabled(true);
                  break;
                default:
                  OCLog.LOG.warn("Unknown ConstraintType: " + constraintType);
                  break;
              }
            }
            String value = constraint.getNotNullString("Value");
            // Group 2 is the macro name; groups 1 and 3 are the text around it, kept in the
            // result.
            Matcher matcher = Pattern.compile("(.*)___ASSOCIATEDTARGET_(\\w+)___(.*)").matcher(value);
            if(matcher.matches()) {
              final @NonNls String buildSettingName = matcher.group(2);
              String replacement = "";
              if(associatedTarget != null) {
                // Only the target's first build configuration is consulted.
                XCBuildConfiguration configuration = associatedTarget.getBuildConfigurations().get(0);
                switch (buildSettingName) {
                  case "bundleName":
                    replacement = XCBuildSettings.getRawBuildSettings(configuration).getProductName();
                    break;
                  case "bundleIdentifier":
                    replacement = XCBuildSettings.getRawBuildSettings(configuration).getBuildSetting("PRODUCT_BUNDLE_IDENTIFIER").getString();
                    break;
                  default:
                    OCLog.LOG.warn("Unknown associated target macro: " + value);
                    break;
                }
              }
              // quoteReplacement keeps any "$" or "\" in the setting value literal in the
              // replacement.
              final @NlsSafe String text = matcher.replaceFirst("$1" + Matcher.quoteReplacement(StringUtil.notNullize(replacement)) + "$3");
              String oldText = null;
              // A blank expansion leaves the component untouched and oldText null.
              if (!StringUtil.isEmptyOrSpaces(text)) {
                if(component instanceof JTextField) {
                  oldText = ((JTextField)component).getText();
                  ((JTextField)component).setText(text);
                } else if (component instanceof JLabel) {
                  oldText = ((JLabel)component).getText();
                  ((JLabel)component).setText(text);
                }
              }
              // Only the first overwritten text is recorded, so later rewrites never replace the
              // user's own entry in what gets saved.
              if(oldText != null && component.getClientProperty(VALUE_TO_SAVE) == null) {
                component.putClientProperty(VALUE_TO_SAVE, oldText);
              }
            }
          }
        }
        // Returning true continues the walk over nested templates.
        return true;
      });
    }

    /**
     * Copies the selected project's class prefix into the "classPrefix" field; does nothing with
     * no selection or no such field.
     */
    private void updateClassPrefixForSelectedProject(@NotNull final JComboBox<?> comboBox) {
      final PBXProjectFile selected = (PBXProjectFile)comboBox.getSelectedItem();
      if (selected != null) {
        final JTextField component = (JTextField)myComponentsMap.get("classPrefix");
        if (component != null) {
          component.setText(selected.getProjectObject().getClassPrefix());
        }
      }
    }

    /**
     * Turns the label's default into a format string in which every variable naming a text field
     * becomes %s, and registers one listener on those fields that reformats the label. The n-th %s
     * receives the n-th watched field's trimmed, escaped text, or its EMPTY_REPLACEMENT when that
     * text is empty.
     */
    private void installSynchronization(final String identifier, final String defaultValue) {
      final Matcher matcher = XcodeTemplateUtil.VAR.matcher(defaultValue);
      final List<String> watched = new ArrayList<>();
      // One-element holder, so the lambda can read the format string that is built after it.
      final String[] p = new String[1];
      final Runnable r = () -> {
        final String[] vars = new String[watched.size()];
        for (int i = 0; i < watched.size(); i++) {
          final String key = watched.get(i);
          final JTextField textField = (JTextField)myComponentsMap.get(key);
          // The boolean passed to escape is false only for "bundleIdentifierPrefix".
          final String s = BuildSettingFormat.escape(textField.getText().trim(), '-', !"bundleIdentifierPrefix".equals(key), false);
          vars[i] = s.length() == 0 ? (String)textField.getClientProperty(EMPTY_REPLACEMENT) : s;
        }

        ((JLabel)myComponentsMap.get(identifier)).setText(String.format(p[0], vars));
      };

      final DocumentAdapter listener = new DocumentAdapter() {
        @Override
        protected void textChanged(@NotNull final DocumentEvent e) {
          r.run();
        }
      };

      int start;
      @NlsSafe final StringBuilder sb = new StringBuilder();
      start = 0;
      // Each find resumes at the end of the previous variable token.
      while (matcher.find(start)) {
        final String id = matcher.group(2);
        // Copies the literal text between the previous variable and this one.
        sb.append(defaultValue, start, matcher.start(1));
        final JComponent component = myComponentsMap.get(id);
        // Variables that do not name a text field keep their original text and get no watched
        // entry, so placeholders and arguments stay in step.
        if (component instanceof JTextField) {
          sb.append("%s");
          watched.add(id);
          ((JTextField)component).getDocument().addDocumentListener(listener);
        }
        else {
          sb.append(defaultValue, matcher.start(1), matcher.end(1));
        }

        // Moves past the variable token just handled.
        start = matcher.end(1);
      }
      // Appends any text after the last variable.
      if (start < defaultValue.length()) {
        sb.append(defaultValue.substring(start));
      }

      p[0] = sb.toString();
      // Sets the label text at once instead of waiting for the first edit.
      r.run();
    }

    /**
     * Enables the dependant only while the checkbox it depends on is selected, both now and on
     * every change; masters of any other type are ignored. The asserts require that both
     * identifiers have components.
     */
    private void installDependency(@NotNull final String dependant, @NotNull final String dependsOn) {
      final JComponent c = myComponentsMap.get(dependsOn);
      assert c != null;
      final JComponent d = myComponentsMap.get(dependant);
      assert d != null;

      if (c instanceof JCheckBox) {
        final JCheckBox checkBox = (JCheckBox)c;
        d.setEnabled(checkBox.isSelected());
        checkBox.addChangeListener(new ChangeListener() {
          @Override
          public void stateChanged(final ChangeEvent e) {
            d.setEnabled(((JCheckBox)e.getSource()).isSelected());
          }
        });
      }
    }


    @Override
    public boolean requestFocusInInvalidField() {
      // The chosen component is the first enabled, blank text field other than "classPrefix";
      // focus is requested later on the event thread, once focus settles. Returns whether such a
      // field exists.
      final JComponent component = getPreferredFocusedComponent(false);
      if (component != null) {
        SwingUtilities.invokeLater(() -> {
          final IdeFocusManager focus = IdeFocusManager.getGlobalInstance();
          focus.doWhenFocusSettlesDown(() -> focus.requestFocus(component, true));
        });
      }
      return component != null;
    }

    @Override
    public Map<String, Object> gatherValues() {
      final HashMap<String, Object> result = new HashMap<>();
      // Collects each component's value through getValue, keyed by option identifier.
      iterateComponents((c, id) -> {
        result.put(id, getValue(c));
        return true;
      });
      return result;
    }

    @Override
    public JComponent getPreferredFocusedComponent(boolean any) {
      // Array holder so the lambda can record its choice.
      final JComponent[] focused = {null};

      iterateComponents((c, id) -> {
        // The class prefix field is never chosen for focus.
        if ("classPrefix".equals(id)) {
          return true;
        }

        if (c instanceof JTextField && c.isEnabled()) {
          // With any set, the first enabled text field wins whether or not it is blank; returning
          // false ends the search.
          if (any && focused[0] == null) {
            focused[0] = c;
            return false;
          }
          final JTextField field = (JTextField)c;
          final String text = field.getText().trim();
          if (text.length() == 0) {
            focused[0] = c;
            return false;
          }
        }
        return true;
      });

      return focused[0];
    }

    private boolean isPersisted(@NotNull JComponent c) {
      // Identity comparison works because the autoboxed Boolean stored by addComponent is the
      // cached Boolean.TRUE.
      return c.getClientProperty(PERSISTED) == Boolean.TRUE;
    }

    /**
     * Copies the current states into mySavedValues, and persisted ones into myPersistedValues.
     * Empty text or an empty combo item is not stored, so a value saved earlier for that
     * identifier survives.
     */
    private void saveOldValues() {
      iterateComponents((c, id) -> {
        if (c instanceof JCheckBox) {
          mySavedValues.put(id, ((JCheckBox)c).isSelected());
          if (isPersisted(c)) {
            myPersistedValues.put(id, ((JCheckBox)c).isSelected());
          }
        }
        else if (c instanceof JTextField) {
          @SuppressWarnings("UnnecessaryLocalVariable")
          String text = (String)c.getClientProperty(VALUE_TO_SAVE);
          if(text == null) {
            text = ((JTextField)c).getText();
          }
          if (text.length() > 0) {
            mySavedValues.put(id, text);
          }
          if (isPersisted(c) && text.length() > 0) {
            myPersistedValues.put(id, text);
          }
        }
        else if (c instanceof JComboBox) {
          final Object item = ((JComboBox)c).getSelectedItem();
          if (item != null && item.toString().length() > 0) {
            mySavedValues.put(id, item);
          }
          if (item != null && isPersisted(c) && item.toString().length() > 0) {
            myPersistedValues.put(id, item);
          }
        }

        // Options not marked persisted lose any stale persisted entry so saveValues never writes
        // them.
        if (!isPersisted(c)) {
          myPersistedValues.remove(id);
        }
        return true;
      });
    }

    /**
     * Applies saved values only to identifiers that have one; each cast assumes the saved type
     * matches the component kind. The class prefix and associated-target constraints are applied
     * afterwards and take precedence over restored text.
     */
    private void restoreValues() {
      iterateComponents((c, id) -> {
        if (c instanceof JCheckBox) {
          final Boolean b = (Boolean)mySavedValues.get(id);
          if (b != null) {
            ((JCheckBox)c).setSelected(b);
          }
        }
        else if (c instanceof JTextField) {
          final String s = (String)mySavedValues.get(id);
          if (s != null) {
            ((JTextField)c).setText(s);
          }
        }
        else if (c instanceof JComboBox) {
          final Object s = mySavedValues.get(id);
          if (s != null) {
            ((JComboBox)c).setSelectedItem(s);
          }
        }
        return true;
      });

      final JComboBox projectCombo = (JComboBox)myComponentsMap.get("__PROJECT__");
      if (projectCombo != null) {
        updateClassPrefixForSelectedProject(projectCombo);
      }
      final JComboBox<PBXNativeTarget> targetCombo = (JComboBox<PBXNativeTarget>)myComponentsMap.get("__ASSOCIATEDTARGET__");
      if (targetCombo != null) {
        updateAssociatedTargetConstraints((PBXNativeTarget)targetCombo.getSelectedItem());
      }
    }

    /**
     * A gray label showing the option's default text.
     */
    private JLabel addLabel(final FormBuilder builder,
                            @Nls final String title,
                            final String identifier,
                            final String defaultValue,
                            final boolean notPersisted,
                            @Nls String tooltip) {
      return addComponent(builder, title, identifier, defaultValue, notPersisted, tooltip, (@Nls String s, String text) -> {
        final JLabel label = new JLabel(text);
        label.setForeground(JBColor.GRAY);
        return label;
      });
    }

    /**
     * Each entry of the value map becomes one ComboBoxValue, in the map's iteration order.
     */
    private JComboBox<ComboBoxValue> addCombo(final FormBuilder builder,
                                        @Nls final String title,
                                        final String identifier,
                                        final Map<String, String> value,
                                        final String defaultValue,
                                        final boolean notPersisted,
                                        @Nls String tooltip) {
      // Kept so entries removed by requirement filtering can be re-added with their descriptions.
      myValueDescriptions.put(identifier, value);

      return addComponent(builder, title, identifier, defaultValue, notPersisted, tooltip, (@Nls String s, String selected) -> {
        final JComboBox<ComboBoxValue> comboBox = new ComboBox<>(
          value.entrySet().stream()
            .map(e -> new ComboBoxValue(e.getKey(), e.getValue()))
            .toArray(ComboBoxValue[]::new)
        );
        // With no default the first entry is selected; a default string is wrapped in a
        // ComboBoxValue, which matches the entry with the same value.
        comboBox.setSelectedItem(selected == null ? comboBox.getModel().getElementAt(0) : new ComboBoxValue(selected, selected));

        comboBox.addItemListener((e) -> {
          // Skips the DESELECTED event of the previous item, so each change filters once.
          if (e.getStateChange() != ItemEvent.SELECTED) return;
          // Passes its own identifier so this combo is not filtered against its own selection.
          updateRequiredOptionsForValues(identifier);
        });

        return comboBox;
      });
    }

    /**
     * For every combo with requirements (except the one identified), each candidate value is kept
     * only if all its requirements hold. A requirement reads the other option's overridden value,
     * or else its combo's selected value, and matches if equal or contained in a list; an option
     * absent from the form counts as met, and a non-combo component fails. For example, a value
     * requiring {"B": ["1", "2"]} is removed while B shows "3" and is re-added at the end of the
     * list when B becomes "1".
     */
    private void updateRequiredOptionsForValues(@Nullable String identifier) {
      myRequiredOptionsForValues.forEach((curOption, requiredOptionsForValues) -> {
        if (curOption.equals(identifier)) return;

        requiredOptionsForValues.forEach((@NlsSafe String curValue, Object requiredOptionValue) -> {
          Boolean matchesRequirement = ((Plist)requiredOptionValue).entrySet().stream().allMatch(requirement -> {
            String value;

            if (myOverriddenOptions.containsKey(requirement.getKey())) {
              value = myOverriddenOptions.get(requirement.getKey());
            }
            else {
              JComponent itemComponent = myComponentsMap.get(requirement.getKey());
              if (itemComponent == null) return true;
              if (!(itemComponent instanceof JComboBox)) {
                OCLog.LOG.warn("Unexpected component "+itemComponent+" for a required option "+requirement.getKey());
                return false;
              }

              value = ((ComboBoxValue)((JComboBox<?>)itemComponent).getSelectedItem()).getValue();
            }

            Object requirementValue = requirement.getValue();
            @SuppressWarnings("unchecked")
            List<String> optionValues = requirementValue instanceof List ? (List<String>)requirementValue : null;
            if (optionValues != null) return optionValues.contains(value);
            else return requirementValue.equals(value);
          });

          //noinspection unchecked
          JComboBox<ComboBoxValue> optionComponent = (JComboBox<ComboBoxValue>)myComponentsMap.get(curOption);
          if (matchesRequirement) {
            addItemIfMissing(optionComponent, curOption, curValue);
          }
          else {
            // Removal matches by value only, because ComboBoxValue equality ignores the
            // description.
            optionComponent.removeItem(new ComboBoxValue(curValue, curValue));
          }
        });
      });
    }

    /**
     * Linear scan by value; a missing entry is appended with its recorded description.
     */
    private void addItemIfMissing(@NotNull final JComboBox<ComboBoxValue> optionComponent,
                                  @NotNull final String identifier,
                                  @NotNull @NlsSafe final String value) {
      boolean found = false;
      for (int i = 0; i < optionComponent.getItemCount(); i++) {
        if (value.equals(optionComponent.getItemAt(i).getValue())) {
          found = true;
          break;
        }
      }

      if (!found)
        optionComponent.addItem(new ComboBoxValue(value, myValueDescriptions.get(identifier).get(value)));
    }

    private JTextField addField(final FormBuilder builder,
                                @Nls final String title,
                                final String identifier,
                                final String defaultValue,
                                final boolean notPersisted,
                                @Nls String tooltip) {
      return addComponent(builder, title, identifier, defaultValue, notPersisted, tooltip, (@Nls String a, String text) -> new JTextField(text));
    }

    /**
     * The title is given to the checkbox itself and the form row label is empty, so the text
     * appears beside the box.
     */
    private JCheckBox addCheckbox(final FormBuilder builder,
                                  @Nls final String title,
                                  final String identifier,
                                  final Boolean defaultValue,
                                  final boolean notPersisted,
                                  @Nls String tooltip) {
      return addComponent(builder, "", identifier, defaultValue, notPersisted, tooltip, (String a, Boolean checked) -> new JCheckBox(title, checked));
    }

    /**
     * Shared registration for every option component: builds it from the title and default, tags
     * it with its identifier and persistence flag, registers it in myComponentsMap (replacing any
     * earlier one with the same identifier) and adds a labeled row to the form.
     */
    private <T extends JComponent, V> T addComponent(final FormBuilder b,
                                                     @Nls final String title,
                                                     final String identifier,
                                                     final V defaultValue,
                                                     final boolean notPersisted,
                                                     @NlsContexts.Tooltip final String tooltip,
                                                     final PairFunction<String, V, T> fun) {
      final T result = fun.fun(title, defaultValue);
      assert result != null;
      result.putClientProperty("TEMPLATE_KEY", identifier);
      result.putClientProperty(PERSISTED, !notPersisted);
      if(tooltip != null) {
        result.setToolTipText(tooltip);
      }
      myComponentsMap.put(identifier, result);
      b.addLabeledComponent(title, result);
      return result;
    }
  }

  /**
   * Combo entry whose equality and hash use only the value, so a ComboBoxValue built from a bare
   * value finds the matching entry; toString returns the description, which is what the combo
   * displays.
   */
  static class ComboBoxValue {
    @NotNull private final String value;
    @NotNull private final String description;

    ComboBoxValue(@NonNls @NotNull String value, @Nls @NotNull String description) {
      this.value = value;
      this.description = description;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ComboBoxValue value1 = (ComboBoxValue)o;
      return Objects.equals(value, value1.value);
    }

    @Override
    public int hashCode() {
      return Objects.hash(value);
    }

    @NonNls
    @NotNull String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return description;
    }
  }
}
