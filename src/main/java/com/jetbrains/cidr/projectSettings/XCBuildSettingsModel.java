/*
 * Builds a property-table model of Xcode build settings for one configuration list. Each distinct
 * setting name becomes one GroupSetting row, and that row has one ConfigurationSetting child per
 * configuration in the list. The constructor gathers names in three passes: build-system settings,
 * then compiler settings, then values declared in a configuration or its base. A shared set keeps
 * the first pass that sees a name as the one that decides its row. Group rows merge their
 * children's values into the MULTIPLE_VALUES sentinel when the children disagree, and they pass
 * writes down to every child. Each row's specification selects its editor, and child writes reach
 * the configuration through a write action.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.model.Property;
import com.intellij.designer.model.PropertyContext;
import com.intellij.designer.propertyTable.InplaceContext;
import com.intellij.designer.propertyTable.PropertyEditor;
import com.intellij.designer.propertyTable.PropertyRenderer;
import com.intellij.designer.propertyTable.editors.ComboEditor;
import com.intellij.designer.propertyTable.editors.TextEditor;
import com.intellij.designer.propertyTable.renderers.LabelPropertyRenderer;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.ListItemDescriptorAdapter;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AddEditRemovePanel;
import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.InplaceAddEditRemovePanel;
import com.intellij.ui.popup.list.GroupedItemsListRenderer;
import com.intellij.ui.table.JBTable;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.frameworks.AppleArchitecture;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleCompiler;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingDescription;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingDescriptionProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingSpecification;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingSpecificationProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsUtilKt;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.EnumBuildSettingSpecification;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XCConfigurationList;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Properties container whose property list is the GroupSetting rows built once in the constructor;
 * getProperties hands out the live list rather than a copy.
 */
class XCBuildSettingsModel extends PropertiesContainer<XCBuildSettingsModel.GroupSetting> {
  /**
   * Group name that getGroup returns for rows whose category came out null, for example names that
   * only appear as declared values and have no specification.
   */
  private final @NotNull @Nls String myUserDefinedSettingsCategory = AppCodeBundle.message("project.settings.category.user.defined.settings");
  /**
   * Identity sentinel compared with ==; GroupSetting.getValue returns it when children differ,
   * editors return it when a mixed row is left blank, and GroupSetting.setValue ignores it so no
   * configuration is overwritten.
   */
  public static final @NotNull Object MULTIPLE_VALUES = ObjectUtils.sentinel("Sentinel: Multiple values");

  /**
   * Parent component for the list dialog and the custom-value input dialog; may be null.
   */
  private final @Nullable JComponent myParentWindow;

  /**
   * ConfigurationSetting looks configurations up by name in this list on every read and write, so
   * rows follow the list's current contents instead of holding configuration objects.
   */
  private final @NotNull XCConfigurationList myConfigurationList;
  /**
   * Rows in insertion order: build-system settings first, then compiler settings, then names known
   * only from declared values.
   */
  private final @NotNull List<GroupSetting> mySettings = new ArrayList<>();

  /**
   * When isProjectSettings is true, compiler settings are gathered from the configuration lists of
   * every target of every project file that the configurations belong to; otherwise only from this
   * list. Either way, each row's children cover only this list's configurations.
   */
  XCBuildSettingsModel(@Nullable JComponent parentWindow, @NotNull XCConfigurationList configurationList, boolean isProjectSettings) {
    myParentWindow = parentWindow;
    myConfigurationList = configurationList;

    // Names already turned into rows; shared by all three passes, so a later pass never replaces
    // the provider, category or descriptions chosen earlier.
    final Set<String> added = new HashSet<>();

    List<XCBuildConfiguration> configurations = myConfigurationList.getConfigurations();
    for (XCBuildConfiguration each : configurations) {
      final AppleBuildSystem buildSystem = XCBuildSettings.getRawBuildSettings(each).getBuildSystem();
      // A configuration without a resolved build system contributes nothing to this pass.
      if (buildSystem == null) continue;

      for (String eachSettings : buildSystem.getBuildSettings()) {
        BuildSettingSpecification spec = buildSystem.getSpecification(eachSettings);
        if (spec == null) continue;
        // Only settings whose spec declares a category are listed from the build system here;
        // uncategorised ones can still appear in the third pass if a configuration declares them.
        if (spec.getCategory() == null) continue;

        // Description providers are passed in order build system, then spec, so calcDisplayName
        // and calcValueDisplayName prefer the build system's description.
        addSetting(added, eachSettings, buildSystem, Arrays.asList(buildSystem, spec), configurations);
      }
    }

    Collection<XCConfigurationList> configurationsToProcessCompilersFor;
    if (isProjectSettings) {
      // Several configurations can share one project file; the set makes sure each project's
      // targets are collected once.
      Set<PBXProjectFile> processedProjects = new HashSet<>();
      List<PBXTarget> allTargets = new ArrayList<>();
      for (XCBuildConfiguration configuration : configurationList.getConfigurations()) {
        if (processedProjects.add(configuration.getFile())) {
          allTargets.addAll(configuration.getFile().getTargets(null));
        }
      }

      // Every target's configuration list is scanned, so a compiler used only by one target still
      // contributes its settings to the rows.
      configurationsToProcessCompilersFor = ContainerUtil.map(allTargets, target -> target.getBuildConfigurationList());
    }
    else {
      configurationsToProcessCompilersFor = Collections.singletonList(configurationList);
    }

    for (XCConfigurationList list : configurationsToProcessCompilersFor) {
      for (XCBuildConfiguration each : list.getConfigurations()) {
        final AppleBuildSystem buildSystem = XCBuildSettings.getRawBuildSettings(each).getBuildSystem();
        AppleSdk sdk = XCBuildSettings.getRawBuildSettings(each).getBaseSdk();
        // Both are required: the SDK feeds collectConfigurationCompilers, and the build system is
        // one of the description providers.
        if (buildSystem == null || sdk == null) {
          continue;
        }

        for (AppleCompiler compiler : BuildSettingsUtilKt.collectConfigurationCompilers(each, sdk)) {
          for (String eachSetting : compiler.getBuildSettings()) {
            BuildSettingSpecification spec = compiler.getSpecification(eachSetting);
            if (spec == null) continue;
            if (spec.getCategory() == null) continue;

            // Here descriptions are looked up from the compiler first, then the build system, then
            // the spec.
            addSetting(added, eachSetting, compiler, Arrays.asList(compiler, buildSystem, spec), configurations);
          }
        }
      }
    }

    for (XCBuildConfiguration each : configurations) {
      final AppleBuildSystem buildSystem = XCBuildSettings.getRawBuildSettings(each).getBuildSystem();
      if (buildSystem == null) continue;

      // Covers values declared directly in the configuration and in its base configuration; a
      // missing base configuration is skipped by the null check below.
      for (XCBuildConfiguration eachToAdd : Arrays.asList(each, each.getBaseConfiguration())) {
        if (eachToAdd == null) continue;
        for (String eachSetting : eachToAdd.getDeclaredBuildSettingValues().keySet()) {
          // The build system is the provider here, so a declared name it has no spec for gets a
          // null spec and null category, and ends up under the user-defined group.
          addSetting(
            added,
            eachSetting,
            buildSystem,
            Collections.singletonList(buildSystem),
            configurations
          );
        }
      }
    }
  }

  /**
   * Creates one row per new name. The category is the provider's description of the spec's
   * category; if that is null, the raw category string is used, and with no spec it stays null.
   * For example, a spec category the provider cannot describe is shown as the raw category text.
   */
  private void addSetting(@NotNull Set<String> added,
                          @NotNull String eachSettings,
                          @NotNull BuildSettingSpecificationProvider provider,
                          @NotNull List<BuildSettingDescriptionProvider> descriptionProviders,
                          @NotNull List<XCBuildConfiguration> configurations) {
    // Set.add returns false for a name seen before, so the first caller wins and later ones are
    // ignored.
    if (!added.add(eachSettings)) return;

    BuildSettingSpecification spec = provider.getSpecification(eachSettings);
    String category = spec == null ? null : provider.getCategoryDescription(spec.getCategory());
    if (category == null && spec != null) {
      category = spec.getCategory();
    }

    // mapNotNull drops providers that have no description for this name, so the list may be empty.
    mySettings
      .add(new GroupSetting(
             eachSettings,
             category,
             spec,
             ContainerUtil.mapNotNull(
               descriptionProviders,
               descriptionProvider -> descriptionProvider.getDescription(eachSettings)
             ),
             configurations));
  }

  @Override
  public List<GroupSetting> getProperties() {
    return mySettings;
  }

  @NotNull
  @Nls
  String getUserDefinedSettingsCategory() {
    return myUserDefinedSettingsCategory;
  }

  @NotNull
  private static String calcDisplayName(@NotNull String settingName, @NotNull List<BuildSettingDescription> desc) {
    // Uses the first description with a non-null display name; with no descriptions or no names,
    // for example an empty list, the raw setting name is shown.
    return desc.stream().map(BuildSettingDescription::getDisplayName).filter(Objects::nonNull).findFirst().orElse(settingName);
  }

  @Nullable
  @Nls
  private static String calcValueDisplayName(@Nullable String value, @NotNull List<BuildSettingDescription> desc) {
    // Null input gives null; otherwise it returns the display name from the first description
    // whose value specs map this exact value. It returns null when none do, so callers fall back
    // to the raw value.
    if (value == null) return null;
    return desc.stream()
      .map(it -> it.getValueSpecs().get(value))
      .filter(Objects::nonNull)
      .map(BuildSettingDescription.ValueDescription::getDisplayName)
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }


  /**
   * One combo entry: a label plus the unresolved string written back when chosen. When onSelected
   * returns false, ComboEditorListener cancels editing instead of committing.
   */
  public abstract static class ComboBoxItem {
    public static @NotNull ComboBoxItem create(final @Nullable @NlsContexts.ListItem String displayValue,
                                               final @Nullable @NlsSafe String unresolvedValue) {
      return create(displayValue, unresolvedValue, false, null);
    }

    public static @NotNull ComboBoxItem create(final @Nullable @NlsContexts.ListItem String displayValue,
                                               final @Nullable @NlsSafe String unresolvedValue,
                                               final boolean hasSeparator,
                                               final @Nullable @Nls String separatorTitle) {
      return new ComboBoxItem() {
        @Override
        public String getDisplayValue() {
          // With no display text the unresolved value is shown, for example an enum value that has
          // no description.
          return displayValue == null ? unresolvedValue : displayValue;
        }

        @Override
        public String getUnresolvedValue() {
          return unresolvedValue;
        }

        @Override
        public boolean hasSeparator() {
          return hasSeparator;
        }

        @Override
        public String getSeparatorTitle() {
          return separatorTitle;
        }
      };
    }

    public abstract @Nullable @NlsContexts.ListItem String getDisplayValue();
    public abstract @Nullable @NlsSafe String getUnresolvedValue();

    public boolean hasSeparator() {
      return false;
    }
    public @Nullable @Nls String getSeparatorTitle() {
      return null;
    }
    /**
     * Plain entries commit at once; the custom-value entry overrides this to open an input dialog
     * first.
     */
    public boolean onSelected() {return true;}
  }

  /**
   * Mutable list entry whose value the list table model overwrites in place while the dialog is
   * open.
   */
  public static class StringListItem {

    public StringListItem(@NotNull String value) {
      this.value = value;
    }

    @NotNull
    String value;

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * Path entry that also carries a recursive flag; its toString gives, for example, "path:true".
   */
  public static class PathListItem extends StringListItem {

    public PathListItem(@NotNull String value, boolean recursive) {
      super(value);
      this.recursive = recursive;
    }
    boolean recursive;

    @Override
    public String toString() {
      return value + ":" + recursive;
    }
  }

  /**
   * Base row holding the setting name, spec and descriptions. Its values are a BuildSetting, the
   * MULTIPLE_VALUES sentinel or null; it renders these values and lazily builds the matching
   * editor.
   */
  public abstract class Setting extends Property<XCBuildSettingsModel> {
    protected final @NotNull
    String mySettingName;
    protected final @Nullable
    BuildSettingSpecification mySpec;
    protected final @NotNull
    List<BuildSettingDescription> myDesc;

    public Setting(@Nullable Property parent,
                   @NotNull String settingName,
                   @NotNull String displayName,
                   @Nullable BuildSettingSpecification spec,
                   @NotNull List<BuildSettingDescription> desc) {
      super(parent, displayName);
      mySettingName = settingName;
      mySpec = spec;
      myDesc = desc;
    }

    public boolean needRefreshPropertyList() {return true;}

    public @NotNull String getSettingName() {
      return mySettingName;
    }

    /**
     * Turns a row value into the BuildSetting to edit, or null for null and for the mixed
     * sentinel; any other value is cast, so it must be a BuildSetting.
     */
    private @Nullable BuildSetting getBuildSettingToEdit(final @Nullable Object value) {
      if (value == null) {
        return null;
      }
      if (isMultipleValues(value)) {
        return null;
      }
      return (BuildSetting)value;
    }

    private boolean isMultipleValues(final @Nullable Object value) {
      return value == MULTIPLE_VALUES;
    }

    @Nullable
    @NlsSafe
    private String getUnresolvedValueToEdit(@Nullable Object value) {
      BuildSetting buildSetting = getBuildSettingToEdit(value);
      return buildSetting == null ? null : buildSetting.getUnresolvedString();
    }

    /**
     * Picks the label in this order: the multiple-values text, an SDK name, an architecture name,
     * a localized YES/NO, a value description, and finally the raw resolved string.
     */
    @Nullable
    private @Nls String getDisplayValue(final @Nullable XCBuildSettingsModel container, final @Nullable Object value) {
      if (value == null) {
        return null;
      }
      if (isMultipleValues(value)) {
        return AppCodeBundle.message("project.settings.multiple.values");
      }
      final String resolvedValue = ((BuildSetting)value).getString();
      if (mySpec != null) {
        if (mySpec.isSDKSetting()) {
          // The resolved value is first matched to an SDK; if findSdk also finds it by that exact
          // string, the specific SDK label is shown, otherwise the label is wrapped in the
          // "latest" message.
          final AppleSdk sdk = resolvedValue == null ? null : AppleSdkManager.getInstance().findSdkBySettingValue(resolvedValue);
          if (sdk != null) {
            return getSdkDisplayValue(sdk, AppleSdkManager.getInstance().findSdk(resolvedValue) != null);
          }
        }
        else if (mySpec.isArchitecturesSetting()) {
          // For a group row the platform is null when its children's platforms differ, so the
          // architecture label is skipped and the raw value shows.
          ApplePlatform platform = container == null ? null : getPlatform(container);
          if (platform != null) {
            // Applies only when the whole unresolved string is one variable reference matched by
            // PATTERN. Its variable name is looked up as an architecture setting, so the
            // "$(setting)" values written by the architecture combo render back as the
            // architecture's name.
            Matcher matcher = BuildSetting.VariableExtractor.PATTERN.matcher(((BuildSetting)value).getUnresolvedString());
            if (matcher.matches()) {
              Pair<String, ?> archSetting = BuildSetting.VariableExtractor.getVariableAndQualifiers(matcher);
              if (archSetting != null) {
                AppleArchitecture arch = platform.findArchitectureBySetting(archSetting.getFirst());
                if (arch != null) {
                  return arch.getDisplayableName();
                }
              }
            }
          }
        }

        // YES and NO are matched ignoring case; any other boolean text falls through to the
        // description lookup.
        if (mySpec.getType() == BuildSettingSpecification.Type.BOOLEAN && resolvedValue != null) {
          if ("YES".equalsIgnoreCase(resolvedValue)) {
            return AppCodeBundle.message("project.settings.boolean.value.yes");
          }
          if ("NO".equalsIgnoreCase(resolvedValue)) {
            return AppCodeBundle.message("project.settings.boolean.value.no");
          }
        }
      }

      String desc = calcValueDisplayName(resolvedValue, myDesc);
      return desc != null ? desc : resolvedValue;
    }

    @Nls
    private String getSdkDisplayValue(AppleSdk sdk, boolean specific) {
      // Label is the platform display name plus the SDK's major version; a non-specific choice
      // wraps it in the "latest" message.
      String result = sdk.getPlatform().getDisplayName() + " " + sdk.getMajorVersionString();
      return specific ? result : AppCodeBundle.message("project.settings.sdk.latest", result);
    }

    @Override
    public @NotNull PropertyRenderer getRenderer() {
      // Reuses the label renderer and only replaces its text; the cast assumes the container is
      // this model.
      return new LabelPropertyRenderer(null) {
        @Override
        public @NotNull JComponent getComponent(final @Nullable PropertiesContainer container,
                                                @Nullable PropertyContext context,
                                                final @Nullable Object value,
                                                final boolean selected,
                                                final boolean hasFocus) {
          final JComponent result = super.getComponent(container, context, value, selected, hasFocus);

          setText(getDisplayValue((XCBuildSettingsModel)container, value));

          return result;
        }
      };
    }

    protected abstract @Nullable ApplePlatform getPlatform(@NotNull XCBuildSettingsModel model);

    /**
     * The editor is built on first use and cached per row, so per-editor state such as the mixed
     * flag and the list snapshot belongs to one row.
     */
    @Override
    public PropertyEditor getEditor() {
      if (myEditor == null) {
        myEditor = createEditor();
      }

      return myEditor;
    }

    private PropertyEditor myEditor;

    /**
     * Editor choice by priority: SDK combo, architecture combo, then by type (string list, path
     * list, boolean, enum); every other type, and a null spec, gets a plain text editor.
     */
    private PropertyEditor createEditor() {
      if (mySpec != null) {
        if (mySpec.isSDKSetting()) {
          return new ComboBoxEditor() {
            @Override
            protected @NotNull List<ComboBoxItem> getItems(XCBuildSettingsModel model) {
              final List<ComboBoxItem> result = new ArrayList<>();

              final Version version = XcodeBase.getVersion();

              // Lists only non-simulator platform types whose minimum Xcode version is not above
              // the running Xcode version, that is, where compareTo returns zero or more.
              for (ApplePlatform.Type platformType : ApplePlatform.Type.values()) {
                if (!platformType.isSimulator() && version.compareTo(platformType.getVersionSince()) >= 0) {
                  fillSdks(result, platformType);
                }
              }

              return result;
            }

            private void fillSdks(@NotNull List<ComboBoxItem> result, @NotNull ApplePlatform.Type platformType) {
              ApplePlatform platform = AppleSdkManager.getInstance().findPlatformByType(platformType);
              if (platform == null) {
                return;
              }

              List<AppleSdk> sdks = platform.getSdks();
              if (sdks.isEmpty()) {
                return;
              }

              // Per platform, the first entry sits under a separator captioned with the platform's
              // display name. It writes the platform's name and is labelled with the first SDK's
              // version in "latest" wording; then one entry follows per SDK, writing that SDK's
              // name.
              result.add(
                ComboBoxItem.create(getSdkDisplayValue(sdks.get(0), false), platform.getName(), true, platform.getDisplayName())
              );
              for (AppleSdk each : sdks) {
                result.add(ComboBoxItem.create(getSdkDisplayValue(each, true), each.getName()));
              }
            }
          };
        }

        if (mySpec.isArchitecturesSetting()) {
          return new ComboBoxEditor() {
            @Override
            protected @NotNull List<ComboBoxItem> getItems(final @Nullable XCBuildSettingsModel model) {
              final List<ComboBoxItem> result = new ArrayList<>();

              if (model != null) {
                final ApplePlatform platform = getPlatform(model);
                if (platform != null) {
                  for (AppleArchitecture each : platform.getArchitectures()) {
                    if (each.isListInEnum()) {
                      String setting = each.getArchitectureSetting();
                      // Only architectures flagged for the enum are offered. The written value is
                      // a "$(setting)" reference when the architecture has a setting, and its id
                      // otherwise.
                      result.add(ComboBoxItem.create(each.getDisplayableName(), setting == null ? each.getId() : "$(" + setting + ")"));
                    }
                  }
                }
              }

              return result;
            }
          };
        }

        // Types not handled in this switch fall through to the text editor below.
        switch (mySpec.getType()) {
          case STRING_LIST:
            return new StringListEditor(false);
          case PATH_LIST:
            return new StringListEditor(true);

          case BOOLEAN:
            return new ComboBoxEditor() {
              @Override
              protected @NotNull List<ComboBoxItem> getItems(XCBuildSettingsModel model) {
                return Arrays.asList(
                  ComboBoxItem.create(AppCodeBundle.message("project.settings.boolean.value.yes"), "YES"),
                  ComboBoxItem.create(AppCodeBundle.message("project.settings.boolean.value.no"), "NO")
                );
              }
            };
          case ENUM:
            return new ComboBoxEditor() {
              @Override
              protected @NotNull List<ComboBoxItem> getItems(XCBuildSettingsModel model) {
                final List<ComboBoxItem> result = new ArrayList<>();
                // The cast assumes every ENUM-typed spec is an EnumBuildSettingSpecification;
                // labels come from the value descriptions, or the raw value when there are none.
                for (String each : ((EnumBuildSettingSpecification)mySpec).getValues()) {
                  String displayValue = calcValueDisplayName(each, myDesc);
                  result.add(ComboBoxItem.create(displayValue, each));
                }

                return result;
              }
            };
          default:
        }
      }

      // Free-text editor on the unresolved string; for a mixed row the field starts empty and
      // shows the multiple-values placeholder.
      return new TextEditor() {
        boolean isMultipleValues;

        @Override
        protected void setEditorValue(@Nullable PropertiesContainer container, @Nullable Object value) {
          myTextField.setText(getUnresolvedValueToEdit(value));
        }

        @Override
        public @NotNull JComponent getComponent(@Nullable PropertiesContainer container,
                                                @Nullable PropertyContext context,
                                                Object value,
                                                @Nullable InplaceContext inplaceContext) {
          // The mixed flag is captured when the component is built, so getValue can tell a blank
          // mixed field from a real empty value.
          isMultipleValues = isMultipleValues(value);
          myTextField.getEmptyText().setText(isMultipleValues ? AppCodeBundle.message("project.settings.multiple.values") : "");
          return super.getComponent(container, context, value, inplaceContext);
        }

        @Override
        public Object getValue() throws Exception {
          final Object result = super.getValue();
          // A mixed row left blank or whitespace-only returns the sentinel, so the group writes
          // nothing; any typed text is written to every configuration.
          if (isMultipleValues && StringUtil.isEmptyOrSpaces((String)result)) {
            return MULTIPLE_VALUES;
          }

          return result;
        }
      };
    }

    /**
     * Shows the list as a label and edits it in a table dialog opened by double click or
     * activate(). The committed value is a List of items, which ConfigurationSetting.doSetValue
     * rebuilds through its list branch.
     */
    public class StringListEditor extends PropertyEditor {
      private final boolean isPathList;
      private final JLabel myTextLabel = new JLabel();
      private boolean isMultipleValues;
      /**
       * Snapshot of the entries parsed when the component was built; it is replaced from the panel
       * only when the edit is committed.
       */
      private @NotNull List<StringListItem> myValue;

      /**
       * Optional hook used instead of the modal dialog; it receives the prepared panel and returns
       * whether to commit.
       */
      private Function<AddEditRemovePanel<StringListItem>, Boolean> myEditOperation = null;

      public StringListEditor(boolean isPathList) {
        this.isPathList = isPathList;
        myTextLabel.setOpaque(true);
        new DoubleClickListener() {
          @Override
          protected boolean onDoubleClick(@NotNull MouseEvent event) {
            editStringsList();
            return true;
          }
        }.installOn(myTextLabel);
      }

      @Override
      public @NotNull JComponent getComponent(@Nullable PropertiesContainer container,
                                              @Nullable PropertyContext context,
                                              Object value,
                                              @Nullable InplaceContext inplaceContext) {
        // The label shows the raw unresolved string, while the entries are parsed into path or
        // string items depending on the editor kind.
        myTextLabel.setText(getUnresolvedValueToEdit(value));
        isMultipleValues = isMultipleValues(value);

        final BuildSetting setting = getBuildSettingToEdit(value);
        if (setting == null) {
          // Null and mixed values give an empty list; for a mixed row getValue then returns the
          // sentinel unless entries are added.
          myValue = Collections.emptyList();
        }
        else if (isPathList) {
          myValue = ContainerUtil.map(setting.getUnresolvedPathList(),
                                      entry -> new PathListItem(entry.getUnresolvedValue(), entry.isRecursive()));
        }
        else {
          myValue = ContainerUtil.map(setting.getUnresolvedStringList(), StringListItem::new);
        }

        return myTextLabel;
      }

      @Override
      public void activate() {
        editStringsList();
      }

      public void updateUI() {
      }

      public void editStringsList() {
        // Table model: column 0 holds the text, and column 1, present only for path lists, holds
        // the recursive flag; edits write straight into the item objects.
        final AddEditRemovePanel.TableModel<StringListItem> model = new AddEditRemovePanel.TableModel<>() {
          @Override
          public int getColumnCount() {
            return isPathList ? 2 : 1;
          }

          @Override
          public boolean isEditable(int column) {
            return true;
          }

          @Override
          public void setValue(Object aValue, StringListItem data, int columnIndex) {
            if (columnIndex == 0) {
              // A null cell value is stored as an empty string, so value stays non-null.
              data.value = StringUtil.notNullize((String)aValue);
            }
            else {
              ((PathListItem)data).recursive = aValue == Boolean.TRUE;
            }
          }

          @Override
          public @NotNull String getColumnName(int columnIndex) {
            String name = columnIndex == 1 ?
                          AppCodeBundle.message("project.settings.column.recursive") :
                          AppCodeBundle.message("project.settings.column.path");
            return name;
          }

          @Override
          public Object getField(StringListItem o, int columnIndex) {
            // Column 1 exists only for path lists, whose items are all PathListItem, so the cast
            // holds.
            return columnIndex == 1 ? ((PathListItem)o).recursive : o.value;
          }
        };
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        BooleanTableCellRenderer booleanRenderer = new BooleanTableCellRenderer();
        DefaultCellEditor booleanEditor = new BooleanTableCellEditor();

        // The panel starts with an empty list; the real data is set after the table is configured.
        final AddEditRemovePanel<StringListItem> panel = new InplaceAddEditRemovePanel<>(model, new ArrayList<>()) {
          @Override
          protected JBTable createTable() {
            return new JBTable() {
              @Override
              public TableCellRenderer getCellRenderer(int row, int column) {
                // Column 1 is drawn and edited as a checkbox; other columns use the default
                // renderer and the table's normal editor.
                return column == 1 ? booleanRenderer : renderer;
              }

              @Override
              public TableCellEditor getCellEditor(int row, int column) {
                return column == 1 ? booleanEditor : super.getCellEditor(row, column);
              }
            };
          }

          @Override
          protected @NotNull StringListItem addItem() {
            // New rows start as empty text, not recursive; removeItem returning true lets every
            // row be removed.
            return isPathList ? new PathListItem("", false) : new StringListItem("");
          }

          @Override
          protected boolean removeItem(StringListItem o) {
            return true;
          }
        };
        JBTable table = panel.getTable();
        if (isPathList) {
          table.setShowColumns(true);
          // The recursive column gets a fixed width of 70 so the path column takes the rest of the
          // space.
          table.getColumnModel().getColumn(1).setMaxWidth(70);
          table.getColumnModel().getColumn(1).setMinWidth(70);
        }
        // A copy is passed so that rows added or removed in the panel change only the panel's list
        // until it is read back on commit.
        panel.setData(new ArrayList<>(myValue));
        if (!myValue.isEmpty()) {
          // Selects the first row when there is one, so the dialog opens with a row selected.
          table.setRowSelectionInterval(0, 0);
        }
        // The empty text tells a mixed row apart from a row that simply has no values.
        panel.getEmptyText().setText(isMultipleValues ? AppCodeBundle.message("project.settings.multiple.values") : AppCodeBundle.message("project.settings.no.values"));

        panel.setPreferredSize(new Dimension(400, 250));

        final Boolean result;
        if (myEditOperation != null) {
          result = myEditOperation.fun(panel);
        }
        else {
          final DialogBuilder builder = new DialogBuilder(myParentWindow);
          builder.setTitle(getName());
          builder.setCenterPanel(panel);
          builder.setPreferredFocusComponent(table);
          builder.showModal(true);

          // A cell still being edited when the dialog closes is stopped here, so its typed text is
          // pushed into the table model before getData is read.
          if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
          }

          // Only the OK exit code counts as a commit; closing or cancelling the dialog fires
          // editing-cancelled.
          result = builder.getDialogWrapper().getExitCode() == DialogWrapper.OK_EXIT_CODE;
        }

        // The hook may return null; comparing with Boolean.TRUE treats null as a cancel.
        if (result == Boolean.TRUE) {
          myValue = new ArrayList<>(panel.getData());
          fireValueCommitted(false, true);
        }
        else {
          fireEditingCancelled();
        }
      }

      public void setEditOperation(Function<AddEditRemovePanel<StringListItem>, Boolean> editOperation) {
        myEditOperation = editOperation;
      }

      @Override
      public @Nullable Object getValue() {
        // A mixed row whose list is still empty reports the sentinel, so the group setter skips
        // it.
        if (isMultipleValues && myValue.isEmpty()) {
          return MULTIPLE_VALUES;
        }

        return myValue;
      }
    }

    /**
     * Combo editor whose items come from getItems, plus the current value when it is not listed,
     * plus a trailing custom-value entry. The value returned is the unresolved string of the
     * selected entry.
     */
    public abstract class ComboBoxEditor extends ComboEditor {
      boolean isMultipleValues;
      private @Nullable NullableFunction<String, String> myCustomValueEditor;

      private ComboBoxEditor() {
        // The renderer draws each entry's separator and caption from the ComboBoxItem itself;
        // customizeComponent keeps captions left-aligned.
        GroupedItemsListRenderer<ComboBoxItem> renderer = new GroupedItemsListRenderer<>(new ListItemDescriptorAdapter<ComboBoxItem>() {
          @Override
          public String getTextFor(ComboBoxItem value) {
            return value == null ? null : value.getDisplayValue();
          }

          @Override
          public boolean hasSeparatorAboveOf(ComboBoxItem value) {
            return value != null && value.hasSeparator();
          }
          @Override
          public String getCaptionAboveOf(ComboBoxItem value) {
            return value == null ? null : value.getSeparatorTitle();
          }

        }) {
          @Override
          protected void customizeComponent(JList<? extends ComboBoxItem> list, ComboBoxItem value, boolean isSelected) {
            super.customizeComponent(list, value, isSelected);
            mySeparatorComponent.setCaptionCentered(false);
          }
        };

        myCombo.setRenderer(renderer);
      }

      @Override
      protected ComboEditorListener createComboListeners() {
        return new ComboEditorListener(this) {
          @Override
          protected void onValueChosen() {
            myCombo.hidePopup();
            Object selected = myCombo.getSelectedItem();
            if (!(selected instanceof ComboBoxItem)) {
              return;
            }
            if (((ComboBoxItem)selected).onSelected()) {
              fireValueCommitted(false, true);
            }
            else {
              fireEditingCancelled();
            }
          }
        };
      }

      @Override
      public @NotNull JComponent getComponent(@Nullable PropertiesContainer container,
                                              @Nullable PropertyContext context,
                                              Object value,
                                              @Nullable InplaceContext inplaceContext) {

        // Copied because getItems may return a fixed-size list, such as the boolean editor's
        // Arrays.asList, and entries are appended below.
        final List<ComboBoxItem> items = new ArrayList<>(getItems((XCBuildSettingsModel)container));

        isMultipleValues = isMultipleValues(value);
        String currentUnresolved = getUnresolvedValueToEdit(value);
        ComboBoxItem selected = null;
        // Selects the first entry whose unresolved value equals the current one; for example, a
        // current "YES" selects the YES entry of the boolean combo.
        for (int i = 0, itemsSize = items.size(); i < itemsSize; i++) {
          ComboBoxItem each = items.get(i);
          if (Objects.equals(currentUnresolved, each.getUnresolvedValue())) {
            selected = each;
            break;
          }
        }

        if (selected == null) {
          // A non-empty value that matches no entry is added under a separator so it stays shown
          // and selectable; null and mixed values leave nothing selected.
          if (!StringUtil.isEmpty(currentUnresolved)) {
            selected = ComboBoxItem.create(currentUnresolved, currentUnresolved, true, null);
            items.add(selected);
          }
        }

        // The custom-value entry's value starts as null and is set only by onSelected.
        items.add(new ComboBoxItem() {
          String value = null;

          @Override
          public String getDisplayValue() {
            return AppCodeBundle.message("project.settings.custom.value");
          }

          @Override
          public String getUnresolvedValue() {
            return value;
          }

          @Override
          public boolean hasSeparator() {
            return true;
          }

          @Override
          public boolean onSelected() {
            // The dialog is prefilled with the current unresolved value, or an empty string when
            // there is none.
            String initialText = new String(currentUnresolved == null ? "" : currentUnresolved);

            String result = myCustomValueEditor != null ?
                            myCustomValueEditor.fun(initialText) :
                            Messages.showInputDialog(myParentWindow, null, getName(), null, initialText, null);

            // On cancel (null) the entry keeps the current value and returns false, so the
            // listener cancels editing instead of committing.
            value = result == null ? currentUnresolved : result;
            return result != null;
          }
        });

        myCombo.setModel(new CollectionComboBoxModel<>(items, selected));

        return myCombo;
      }

      public void setCustomValueEditor(@Nullable NullableFunction<String, String> editor) {
        this.myCustomValueEditor = editor;
      }

      protected abstract @NotNull List<ComboBoxItem> getItems(@Nullable XCBuildSettingsModel model);

      @Override
      public Object getValue() {
        Object selected = myCombo.getSelectedItem();
        String result = selected == null ? null : ((ComboBoxItem)selected).getUnresolvedValue();
        // A blank selection on a mixed row reports the sentinel, so no configuration is
        // overwritten.
        if (isMultipleValues && StringUtil.isEmptyOrSpaces(result)) {
          return MULTIPLE_VALUES;
        }
        return result;
      }

      public void updateUI() {
      }
    }
  }

  /**
   * Top-level row for one setting name, with one ConfigurationSetting child per configuration
   * passed in, created in that list's order.
   */
  public class GroupSetting extends Setting {
    private final @NotNull List<ConfigurationSetting> myChildren;
    private final @Nullable String myCategory;

    public GroupSetting(@NotNull String settingName,
                        @Nullable String category,
                        @Nullable BuildSettingSpecification spec,
                        @NotNull List<BuildSettingDescription> desc,
                        @NotNull List<XCBuildConfiguration> configurations) {
      // The shown name is the first description's display name, or the raw setting name.
      super(null, settingName, calcDisplayName(settingName, desc), spec, desc);

      myCategory = category;
      myChildren = new ArrayList<>(configurations.size());
      for (XCBuildConfiguration each : configurations) {
        myChildren.add(new ConfigurationSetting(this, each, settingName, spec, desc));
      }
    }

    public String getGroup() {
      // Rows with a null category fall into the user-defined settings group.
      return myCategory == null ? myUserDefinedSettingsCategory : myCategory;
    }

    @Override
    public @NotNull List<ConfigurationSetting> getChildren(@Nullable XCBuildSettingsModel model) {
      return myChildren;
    }

    @Override
    public boolean isDefaultValue(@NotNull XCBuildSettingsModel container) {
      // The group row reports itself as default on every call; the per-configuration children
      // report their real state.
      return true;
    }


    /**
     * Compares the children's unresolved strings. If all are equal it returns the first child's
     * BuildSetting; any difference returns the sentinel, for example Debug "YES" against Release
     * "NO". With no children it returns null.
     */
    @Override
    public Object getValue(@NotNull XCBuildSettingsModel model) {
      // Kept in a Ref so that a first child whose unresolved string is null can be told apart from
      // no child having been read yet.
      Ref<String> unresolvedValue = null;
      Object result = null;
      for (ConfigurationSetting each : getChildren(model)) {
        BuildSetting newSetting = each.getValue(model);

        String newUnresolvedValue = newSetting == null ? null : newSetting.getUnresolvedString();
        if (unresolvedValue == null) {
          result = newSetting;
          unresolvedValue = Ref.create(newUnresolvedValue);
        }
        else {
          if (!Objects.equals(newUnresolvedValue, unresolvedValue.get())) {
            return MULTIPLE_VALUES;
          }
        }
      }

      return result;
    }

    @Override
    public void setValue(@NotNull XCBuildSettingsModel model, @Nullable Object value) {
      // The sentinel means a mixed value was left unchanged, so nothing is written.
      if (value == MULTIPLE_VALUES) {
        return;
      }

      // The first pass writes only children where doSetValue reports a write. If at least one
      // child was written, the second pass forces the rest, so the value is stored in every
      // configuration. For example, with three children and one written, the other two are forced;
      // with none written, nothing is forced.
      List<ConfigurationSetting> all = getChildren(model);
      List<ConfigurationSetting> notApplied = new ArrayList<>(all.size());
      for (ConfigurationSetting each : all) {
        if (!each.doSetValue(model, value, false)) {
          notApplied.add(each);
        }
      }

      if (notApplied.size() != all.size()) {
        for (ConfigurationSetting each : notApplied) {
          each.doSetValue(model, value, true);
        }
      }
    }

    @Override
    public void setDefaultValue(@NotNull XCBuildSettingsModel model) {
      // Resets each child in turn; each child forces a null value into its configuration.
      for (ConfigurationSetting each : getChildren(model)) {
        each.setDefaultValue(model);
      }
    }

    /**
     * Returns the platform shared by the children. It returns null as soon as a child's platform
     * differs from the non-null result gathered so far, since architecture choices need a single
     * platform.
     */
    @Override
    protected @Nullable ApplePlatform getPlatform(@NotNull XCBuildSettingsModel model) {
      ApplePlatform result = null;

      for (ConfigurationSetting each : getChildren(model)) {
        ApplePlatform platform = each.getPlatform(model);
        if (result != null && !result.equals(platform)) {
          return null; // many platforms
        }

        result = platform;
      }

      return result;
    }
  }

  /**
   * Per-configuration row that stores only the configuration name and looks the configuration up
   * again on every access.
   */
  public class ConfigurationSetting extends Setting {
    private final @NotNull String myConfigurationName;

    public ConfigurationSetting(@NotNull GroupSetting parent,
                                @NotNull XCBuildConfiguration configuration,
                                @NotNull String settingName,
                                @Nullable BuildSettingSpecification spec,
                                @NotNull List<BuildSettingDescription> desc) {
      // The child row is labelled with its configuration's name.
      super(parent, settingName, configuration.getName(), spec, desc);

      myConfigurationName = configuration.getName();
    }

    @Override
    protected @Nullable ApplePlatform getPlatform(@NotNull XCBuildSettingsModel model) {
      // The platform is that of the configuration's base SDK; it is null when the configuration or
      // its SDK cannot be found.
      Pair<BuildSetting, XCBuildConfiguration> pair = getBuildSettingAndConfiguration(model);
      AppleSdk sdk = pair == null ? null : XCBuildSettings.getRawBuildSettings(pair.second).getBaseSdk();
      return sdk == null ? null : sdk.getPlatform();
    }

    @Override
    public BuildSetting getValue(@NotNull XCBuildSettingsModel model) {
      Pair<BuildSetting, XCBuildConfiguration> result = getBuildSettingAndConfiguration(model);
      // Returns the first element of the pair, the BuildSetting for this name in the configuration
      // found by name.
      return Pair.getFirst(result);
    }

    public @Nullable Pair<BuildSetting, XCBuildConfiguration> getBuildSettingAndConfiguration(@NotNull XCBuildSettingsModel model) {
      // Resolved by name on each call; a configuration no longer in the list gives null here.
      XCBuildConfiguration config = model.myConfigurationList.findConfiguration(myConfigurationName);

      return config == null ? null : Pair.create(XCBuildSettings.getRawBuildSettings(config).getBuildSetting(mySettingName), config);
    }

    @Override
    public boolean isDefaultValue(@NotNull XCBuildSettingsModel container) {
      final Pair<BuildSetting, XCBuildConfiguration> result = getBuildSettingAndConfiguration(container);
      // Counts as default when the configuration is gone or the setting is not defined in that
      // configuration itself.
      return result == null || !result.first.isDefinedIn(result.second);
    }

    @Override
    public void setValue(@NotNull XCBuildSettingsModel container, @Nullable Object value) {
      doSetValue(container, value, false);
    }

    /**
     * List values are rebuilt by clearing the setting and appending each item; any other value,
     * including null, is set directly. The setting is written back only when forced or when it
     * reports a modification, and the method returns whether a write happened.
     */
    private boolean doSetValue(XCBuildSettingsModel container, Object value, boolean force) {
      Pair<BuildSetting, XCBuildConfiguration> pair = getBuildSettingAndConfiguration(container);
      // A configuration that has disappeared is reported as not written, so the group's second
      // pass tries it again with force, and this check returns false again.
      if (pair == null) {
        return false;
      }

      final BuildSetting setting = pair.first;

      if (value instanceof List) {
        // Cleared first so the appended entries replace the old list instead of extending it.
        setting.setUnresolvedValue(Collections.emptyList());

        for (Object each : (List<?>)value) {
          // PathListItem is tested before StringListItem because it is a subclass and must keep
          // its recursive flag.
          if (each instanceof PathListItem) {
            setting.appendUnresolvedPathList(((PathListItem)each).value, ((PathListItem)each).recursive);
          }
          else if (each instanceof StringListItem) {
            setting.appendUnresolvedStringList(((StringListItem)each).value);
          }
          else {
            // Items of any other type are logged and skipped; the rest of the list is still
            // written.
            OCLog.LOG.error("Unexpected object in list: " + each + " class: " + (each == null ? null : each.getClass()));
          }
        }
      }
      else {
        setting.setUnresolvedValue(value);
      }

      if (force || setting.isModified()) {
        // runAndWait makes sure the write has finished before the usage event is logged and true
        // is returned.
        WriteAction.runAndWait(() -> pair.second.setBuildSetting(setting));

        // One usage counter event is logged for each configuration actually written.
        FUCounterUsageLogger.getInstance().logEvent("appcode.projectSettings", "settingModified");

        return true;
      }

      return false;
    }

    @Override
    public void setDefaultValue(@NotNull XCBuildSettingsModel model) {
      // Resets by forcing a null value, so the configuration is written even when the setting
      // reports no modification.
      doSetValue(model, null, true);
    }
  }
}
