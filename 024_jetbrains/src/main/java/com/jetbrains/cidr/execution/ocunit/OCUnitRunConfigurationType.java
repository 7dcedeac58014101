/*
 * Registers the OCUnit run configuration type. It creates OCUnitRunConfiguration instances with an
 * empty name, supplies OCUnitRunConfigurationEditor as their editor, limits selectable targets to
 * unit-test targets and picks an icon per platform. getOCUnitTargets is shared with the producer
 * for the same filtering, and getInstance looks up the registered type.
 */
package com.jetbrains.cidr.execution.ocunit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.execution.AppRunConfiguration;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.OCRunConfigurationTypeBase;
import com.jetbrains.cidr.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class OCUnitRunConfigurationType extends OCRunConfigurationTypeBase {
  public static final String PROTOCOL = "objc";

  private static final Icon ICON = IconLoader.getIcon("/runConfigurations/junit.png");
  private static final Icon ICON_DEVICE = IconLoader.getIcon("/res/icons/runConfigurations/testsDevice.png");
  private static final Icon ICON_SIMULATOR = IconLoader.getIcon("/res/icons/runConfigurations/testsSimulator.png");

  public OCUnitRunConfigurationType() {
    super("OCUnitRunConfiguration", "OCUnit", "OCUnit", ICON);
  }

  @Override
  @NotNull
  protected AppRunConfiguration createRunConfiguration(@NotNull final Project project, @NotNull final ConfigurationFactory factory) {
    // New configurations start with an empty name.
    return new OCUnitRunConfiguration(project, factory, "");
  }

  @Override
  public SettingsEditor<? extends AppRunConfiguration> createEditor(@NotNull final Project project) {
    return new OCUnitRunConfigurationEditor(project, getHelper(project));
  }

  @Override
  @NotNull
  protected List<PBXNativeTarget> selectTargets(@NotNull final List<PBXNativeTarget> all) {
    return getOCUnitTargets(all);
  }

  @Override
  protected Icon getIcon(@NotNull final BuildConfiguration config) {
    final ApplePlatform platform = config.getPlatform();
    // Device is checked before simulator.
    if (platform.isIOSDevice()) return ICON_DEVICE;
    if (platform.isIOSSimulator()) return ICON_SIMULATOR;
    // Platforms that are neither an iOS device nor a simulator get no platform-specific icon.
    return null;
  }

  @NotNull
  public static List<PBXNativeTarget> getOCUnitTargets(final List<PBXNativeTarget> targets) {
    final List<PBXNativeTarget> result = new SmartList<PBXNativeTarget>();
    for (PBXNativeTarget each : targets) {
      // Null entries are skipped instead of failing, and input order is kept, so the first element
      // is the first unit-test target in the given list.
      if (each != null && each.isUnitTests()) {
        result.add(each);
      }
    }
    return result;
  }

  @NotNull
  public static OCUnitRunConfigurationType getInstance() {
    // Returns the registered instance rather than a new one, so every caller shares the same type
    // object.
    return ConfigurationTypeUtil.findConfigurationType(OCUnitRunConfigurationType.class);
  }
}
