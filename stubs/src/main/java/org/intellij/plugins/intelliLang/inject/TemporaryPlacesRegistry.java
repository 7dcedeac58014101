// Stand-in for the IntelliLang plug-in's TemporaryPlacesRegistry: the places a user marked with a language for the session.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemporaryPlacesRegistry {
  private static final LanguageInjectionSupport SUPPORT = new LanguageInjectionSupport();

  /** The project's registry where one is registered, else one with no places marked. */
  public static @NotNull TemporaryPlacesRegistry getInstance(@NotNull Project project) {
    TemporaryPlacesRegistry registered = project.getService(TemporaryPlacesRegistry.class);
    return registered != null ? registered : new TemporaryPlacesRegistry();
  }

  /** The language marked on the host; places are marked through the plug-in's editor intention, which is not here, so none is. */
  public @Nullable InjectedLanguage getLanguageFor(@NotNull PsiLanguageInjectionHost host, @Nullable PsiFile containingFile) {
    return null;
  }

  public @NotNull LanguageInjectionSupport getLanguageInjectionSupport() {
    return SUPPORT;
  }
}
