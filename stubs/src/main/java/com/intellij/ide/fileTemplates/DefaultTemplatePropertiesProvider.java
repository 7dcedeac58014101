// Stand-in for the host platform's DefaultTemplatePropertiesProvider: the defaultTemplatePropertiesProvider extension point's
// interface, which adds properties to those every new file template is filled with.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;

import java.util.Properties;

public interface DefaultTemplatePropertiesProvider {
  void fillProperties(@NotNull PsiDirectory directory, @NotNull Properties props);
}
