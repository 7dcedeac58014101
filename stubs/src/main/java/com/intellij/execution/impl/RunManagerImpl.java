// Stand-in for the host platform's RunManagerImpl: the project's run configurations, with batch updates and ordering.
package com.intellij.execution.impl;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Comparator;

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
public class RunManagerImpl extends com.intellij.execution.RunManagerEx {
  private final Project myProject;
  private int myUpdateDepth;

  public RunManagerImpl(@NotNull Project project) {
    myProject = project;
    loadSharedConfigurations();
  }

  /**
   * Loads the configurations the project shares in .idea/runConfigurations/*.xml, as the host stores them (a
   * configuration element with its name, its type's id and its settings), of the registered types.
   */
  private void loadSharedConfigurations() {
    String base = myProject.getBasePath();
    java.io.File[] files = base == null ? null : new java.io.File(base, ".idea/runConfigurations").listFiles((dir, name) -> name.endsWith(".xml"));
    for (java.io.File file : files == null ? new java.io.File[0] : files) {
      try {
        for (Object each : new org.jdom.input.SAXBuilder().build(file).getRootElement().getChildren("configuration")) {
          org.jdom.Element element = (org.jdom.Element)each;
          for (com.intellij.execution.configurations.ConfigurationType type : com.intellij.execution.configurations.ConfigurationType.CONFIGURATION_TYPE_EP.getExtensionList()) {
            if (!type.getId().equals(element.getAttributeValue("type"))) continue;
            ConfigurationFactory factory = type.getConfigurationFactories()[0];
            com.intellij.execution.configurations.RunConfiguration configuration = factory.createTemplateConfiguration(myProject);
            configuration.setName(element.getAttributeValue("name"));
            configuration.readExternal(element);
            addConfiguration(createConfiguration(configuration, factory));
          }
        }
      }
      catch (org.jdom.JDOMException | java.io.IOException e) {
        com.intellij.openapi.diagnostic.Logger.getInstance(RunManagerImpl.class).warn("Cannot read the run configurations of " + file, e);
      }
    }
  }

  public static @NotNull RunManagerImpl getInstanceImpl(@NotNull Project project) {
    RunManager manager = RunManager.getInstance(project);
    return manager instanceof RunManagerImpl ? (RunManagerImpl)manager : project.getService(RunManagerImpl.class);
  }

  /** A configuration of the factory's type, made from its template, under that name. */
  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull String name, @NotNull ConfigurationFactory factory) {
    com.intellij.execution.configurations.RunConfiguration configuration = factory.createTemplateConfiguration(myProject);
    configuration.setName(name);
    return createConfiguration(configuration, factory);
  }

  public void removeConfigurations(@NotNull java.util.Collection<? extends RunnerAndConfigurationSettings> settings) {
    for (RunnerAndConfigurationSettings each : new java.util.ArrayList<>(settings)) removeConfiguration(each);
  }

  public void fireBeginUpdate() {
    myUpdateDepth++;
  }

  public void fireEndUpdate() {
    if (myUpdateDepth > 0) myUpdateDepth--;
  }

  /** Orders the settings by the comparator. */
  public void setOrder(@NotNull Comparator<? super RunnerAndConfigurationSettings> comparator) {
    getAllSettings().sort(comparator);
  }

  /** Keeps a configuration made for one run; settings here are all kept. */
  public void makeStable(@NotNull RunnerAndConfigurationSettings settings) {
    addConfiguration(settings);
  }

  /** Stores the settings with the project (shared) or in the workspace. */
  public void shareConfiguration(@org.jetbrains.annotations.Nullable RunnerAndConfigurationSettings settings, boolean shared) {
    if (settings == null) return;
    if (shared) settings.storeInDotIdeaFolder();
    else settings.storeInLocalWorkspace();
  }

  /** Tells that the settings changed; nobody listens here. */
  public void fireRunConfigurationChanged(@org.jetbrains.annotations.Nullable RunnerAndConfigurationSettings settings) {
  }

  private final java.util.Map<ConfigurationFactory, RunnerAndConfigurationSettings> myTemplates = new java.util.concurrent.ConcurrentHashMap<>();

  /** The template the factory's new configurations are made like; made from the factory once. */
  public @NotNull RunnerAndConfigurationSettings getConfigurationTemplate(@NotNull ConfigurationFactory factory) {
    return myTemplates.computeIfAbsent(factory, f -> createConfiguration(f.createTemplateConfiguration(myProject), f));
  }
}
