// Stand-in for the host platform's RunConfigurationProducer: makes a run configuration of one type from a context.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunConfigurationProducer<T extends RunConfiguration> {
  public static final com.intellij.openapi.extensions.ExtensionPointName<RunConfigurationProducer<?>> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.runConfigurationProducer");

  private final @Nullable ConfigurationFactory myFactory;

  protected RunConfigurationProducer(boolean internalUsageOnly) {
    myFactory = null;
  }

  protected RunConfigurationProducer(@NotNull ConfigurationType configurationType) {
    myFactory = configurationType.getConfigurationFactories()[0];
  }

  public @NotNull ConfigurationFactory getConfigurationFactory() {
    if (myFactory == null) throw new IllegalStateException(getClass().getName() + " names no configuration factory");
    return myFactory;
  }

  protected abstract boolean setupConfigurationFromContext(@NotNull T configuration, @NotNull ConfigurationContext context,
                                                           @NotNull Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(@NotNull T configuration, @NotNull ConfigurationContext context);

  /** A new configuration of the factory set up from the context; null when the context gives none. */
  @SuppressWarnings("unchecked")
  public @Nullable T createConfigurationFromContext(@NotNull ConfigurationContext context) {
    ConfigurationFactory factory = findConfigurationFactory();
    if (context.getLocation() == null || factory == null) return null;
    T configuration = (T)factory.createTemplateConfiguration(context.getLocation().getProject());
    return setupConfigurationFromContext(configuration, context, new Ref<>(context.getLocation().getPsiElement())) ? configuration : null;
  }

  /** The factory, null when the producer names none. */
  private @Nullable ConfigurationFactory findConfigurationFactory() {
    try {
      return getConfigurationFactory();
    }
    catch (IllegalStateException e) {
      return null;
    }
  }

  /** The configuration of the producer's type in the run manager that was made from the context; null when none, or when the producer names no factory. */
  @SuppressWarnings("unchecked")
  public @Nullable com.intellij.execution.RunnerAndConfigurationSettings findExistingConfiguration(@NotNull ConfigurationContext context) {
    ConfigurationFactory factory = findConfigurationFactory();
    if (factory == null) return null;
    ConfigurationType type = factory.getType();
    com.intellij.execution.RunManager runManager = com.intellij.execution.RunManager.getInstance(context.getLocation().getProject());
    for (com.intellij.execution.RunnerAndConfigurationSettings settings : runManager.getConfigurationSettingsList(type)) {
      if (isConfigurationFromContext((T)settings.getConfiguration(), context)) return settings;
    }
    return null;
  }
}
