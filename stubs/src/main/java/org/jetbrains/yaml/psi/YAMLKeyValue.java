// Stand-in for the YAML plug-in's YAMLKeyValue: a "key: value" pair of a YAML tree.
package org.jetbrains.yaml.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface YAMLKeyValue extends PsiElement {
  @NotNull String getKeyText();

  @NotNull String getValueText();
}
