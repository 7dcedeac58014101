// Stand-in for the host platform's RunConfigurationBase: keeps its project, name and options.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

public abstract class RunConfigurationBase<T> extends UserDataHolderBase implements RunConfiguration {
  private final Project project;
  private String name;

  protected RunConfigurationBase(@NotNull Project project, String name) {
    this.project = project;
    this.name = name;
  }

  @Override
  public @NotNull Project getProject() {
    return project;
  }

  @Override
  public @NotNull String getName() {
    return name == null ? "" : name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  /** Reads the settings stored for the configuration; none unless the configuration keeps some. */
  public void readExternal(@NotNull org.jdom.Element element) {
  }

  @Override
  public RunConfiguration clone() throws CloneNotSupportedException {
    return (RunConfiguration)super.clone();
  }

  @Override
  public String toString() {
    return getName();
  }

  private RunConfigurationOptions myOptions;

  /** The stored options, made from {@link #getOptionsClass()} on first use. */
  public RunConfigurationOptions getOptions() {
    if (myOptions == null) {
      Class<? extends RunConfigurationOptions> optionsClass = getOptionsClass();
      try {
        myOptions = optionsClass == null ? new LocatableRunConfigurationOptions() : optionsClass.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    return myOptions;
  }

  /** The class of the stored options; the plain options unless the configuration has its own. */
  protected Class<? extends RunConfigurationOptions> getOptionsClass() {
    return null;
  }
}
