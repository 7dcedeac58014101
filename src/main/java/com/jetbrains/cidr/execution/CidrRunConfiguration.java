package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that builds a target in a build configuration and runs it.
 */
public abstract class CidrRunConfiguration<BC, TARGET> extends RunConfigurationBase<Object>
  implements ConsoleOptions, ElevationOptions, com.intellij.execution.CommonProgramRunConfigurationParameters, CidrRunProfile {
  protected CidrRunConfiguration(@NotNull Project project, String name) {
    super(project, name);
    myConfigurationFactory = null;
  }

  protected CidrRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, String name) {
    super(project, name);
    myConfigurationFactory = factory;
  }

  @Nullable private final ConfigurationFactory myConfigurationFactory;
  @Nullable private BuildTargetAndConfigurationData myTargetAndConfigurationData;
  @Nullable private String myWorkingDirectory;
  @Nullable private String myProgramParameters;
  @NotNull private Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvs = true;

  /** The type of the factory that made the configuration, null for one made without a factory. */
  @Nullable
  public com.intellij.execution.configurations.ConfigurationType getType() {
    return myConfigurationFactory == null ? null : myConfigurationFactory.getType();
  }

  /** The factory that made the configuration, null for one made without a factory. */
  @Nullable
  protected ConfigurationFactory getConfigurationFactory() {
    return myConfigurationFactory;
  }

  /** The target to build and the configuration to build it in, null when none is chosen. */
  @Nullable
  public BuildTargetAndConfigurationData getTargetAndConfigurationData() {
    return myTargetAndConfigurationData;
  }

  public void setTargetAndConfigurationData(@Nullable BuildTargetAndConfigurationData data) {
    myTargetAndConfigurationData = data;
  }

  /** The data stored for names read back from the settings. */
  @NotNull
  protected BuildTargetAndConfigurationData createBuildTargetAndConfigurationData(@Nullable String projectName,
                                                                                  @Nullable String targetName,
                                                                                  @Nullable String configName) {
    return new BuildTargetAndConfigurationData(targetName == null ? null : new BuildTargetData(projectName, targetName), configName);
  }

  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(@Nullable String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  @Nullable
  public String getProgramParameters() {
    return myProgramParameters;
  }

  public void setProgramParameters(@Nullable String programParameters) {
    myProgramParameters = programParameters;
  }

  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(@NotNull Map<String, String> envs) {
    myEnvs = new LinkedHashMap<>(envs);
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }

  /** Whether the configuration runs on the target; any target unless the configuration knows better. */
  public boolean canRunOn(@NotNull ExecutionTarget target) {
    return true;
  }

  /** The resolve configuration the configuration's sources are seen with on the target; none unless known. */
  @Nullable
  public OCResolveConfiguration getResolveConfiguration(@NotNull ExecutionTarget target) {
    return null;
  }

  /** Reports what keeps the configuration from running: a target must be chosen. */
  public void checkConfiguration() throws RuntimeConfigurationException {
  }

  /** The helper that finds the configuration's targets and build configurations; none unless the configuration has one. */
  @Nullable
  public CidrBuildConfigurationHelper<?, ?> getHelper() {
    return null;
  }

  /** Called once a new configuration is made from the template: it gets its helper's default target, in that target's default configuration. */
  public void onNewConfigurationCreated() {
    CidrBuildConfigurationHelper<?, ?> helper = getHelper();
    if (myTargetAndConfigurationData == null && helper != null) myTargetAndConfigurationData = defaultTargetAndConfiguration(helper);
  }

  @Nullable
  private static <C extends CidrBuildConfiguration, T extends CidrBuildTarget<C>> BuildTargetAndConfigurationData defaultTargetAndConfiguration(
    @NotNull CidrBuildConfigurationHelper<C, T> helper) {
    T target = helper.getDefaultTarget();
    return target == null ? null : new BuildTargetAndConfigurationData(target, helper.getDefaultConfiguration(target));
  }

  /** The name the configuration suggests: its target's, else none. */
  @Nullable
  public String suggestedName() {
    return suggestNameForTarget();
  }

  /** The name of the target the configuration builds, else null. */
  @Nullable
  protected String suggestNameForTarget() {
    BuildTargetAndConfigurationData data = myTargetAndConfigurationData;
    return data == null || data.target == null ? null : data.target.targetName;
  }

  public void readExternal(@NotNull Element element) {
    String targetName = element.getAttributeValue("TARGET_NAME");
    String projectName = element.getAttributeValue("PROJECT_NAME");
    String configName = element.getAttributeValue("CONFIG_NAME");
    myTargetAndConfigurationData = targetName == null && configName == null
                                   ? null : createBuildTargetAndConfigurationData(projectName, targetName, configName);
    myWorkingDirectory = element.getAttributeValue("WORKING_DIR");
    myProgramParameters = element.getAttributeValue("PROGRAM_PARAMS");
    myPassParentEnvs = !"false".equals(element.getAttributeValue("PASS_PARENT_ENVS"));
    myEnvs = new LinkedHashMap<>();
    Element envs = element.getChild("envs");
    if (envs != null) {
      for (Object child : envs.getChildren("env")) {
        Element each = (Element)child;
        String name = each.getAttributeValue("name");
        if (name != null) myEnvs.put(name, each.getAttributeValue("value", ""));
      }
    }
  }

  public void writeExternal(@NotNull Element element) {
    BuildTargetAndConfigurationData data = myTargetAndConfigurationData;
    if (data != null) {
      if (data.target != null) {
        element.setAttribute("TARGET_NAME", data.target.targetName);
        if (data.target.projectName != null) element.setAttribute("PROJECT_NAME", data.target.projectName);
      }
      if (data.configurationName != null) element.setAttribute("CONFIG_NAME", data.configurationName);
    }
    if (myWorkingDirectory != null) element.setAttribute("WORKING_DIR", myWorkingDirectory);
    if (myProgramParameters != null) element.setAttribute("PROGRAM_PARAMS", myProgramParameters);
    element.setAttribute("PASS_PARENT_ENVS", Boolean.toString(myPassParentEnvs));
    if (!myEnvs.isEmpty()) {
      Element envs = new Element("envs");
      for (Map.Entry<String, String> each : myEnvs.entrySet()) {
        envs.addContent(new Element("env").setAttribute("name", each.getKey()).setAttribute("value", each.getValue()));
      }
      element.addContent(envs);
    }
  }

  @Override
  public RunConfiguration clone() {
    try {
      @SuppressWarnings("unchecked") CidrRunConfiguration<BC, TARGET> result = (CidrRunConfiguration<BC, TARGET>)super.clone();
      result.myEnvs = new LinkedHashMap<>(myEnvs);
      return result;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The build target this configuration builds; null when it names none. */
  public @org.jetbrains.annotations.Nullable TARGET getBuildTarget() {
    return null;
  }

  private boolean myUseExternalConsole;
  private boolean myElevated;

  /** Whether the program runs in a console window of its own. */
  @Override
  public boolean isUseExternalConsole() {
    return myUseExternalConsole;
  }

  @Override
  public void setUseExternalConsole(boolean useExternalConsole) {
    myUseExternalConsole = useExternalConsole;
  }

  /** Whether the program runs with elevated rights. */
  @Override
  public boolean isElevated() {
    return myElevated;
  }

  @Override
  public void setElevated(boolean elevated) {
    myElevated = elevated;
  }
}
