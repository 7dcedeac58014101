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
    if (context.getLocation() == null) return null;
    T configuration = (T)getConfigurationFactory().createTemplateConfiguration(context.getLocation().getProject());
    return setupConfigurationFromContext(configuration, context, new Ref<>()) ? configuration : null;
  }
}
