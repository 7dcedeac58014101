// Stand-in for the IntelliLang plug-in's InjectorUtils: hands injected places to the host's registrar.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class InjectorUtils {
  private InjectorUtils() {
  }

  /** Injects the language into all the places at once, in their order. */
  public static void registerInjection(@NotNull Language language,
                                       @NotNull List<? extends Trinity<PsiLanguageInjectionHost, InjectedLanguage, TextRange>> list,
                                       @NotNull PsiFile containingFile,
                                       @NotNull MultiHostRegistrar registrar) {
    registrar.startInjecting(language);
    for (Trinity<PsiLanguageInjectionHost, InjectedLanguage, TextRange> place : list) {
      registrar.addPlace(null, null, place.first, place.third);
    }
    registrar.doneInjecting();
  }

  /** Notes which support made the injection, for the plug-in's editing actions; those are not here, so nothing is kept. */
  public static void registerSupport(@NotNull LanguageInjectionSupport support, boolean settingsAvailable,
                                     @NotNull PsiElement element, @NotNull Language language) {
  }
}
