// Stand-in for the host platform's ElementManipulators: where the value of an element lies in its text (a quoted
// string's value is inside the quotes).
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public final class ElementManipulators {
  private ElementManipulators() {
  }

  public static @NotNull TextRange getValueTextRange(@NotNull PsiElement element) {
    String text = element.getText();
    if (text == null) return new TextRange(0, 0);
    int length = text.length();
    if (length >= 2 && text.charAt(0) == '"' && text.charAt(length - 1) == '"') return new TextRange(1, length - 1);
    return new TextRange(0, length);
  }

  public static @NotNull String getValueText(@NotNull PsiElement element) {
    String text = element.getText();
    return text == null ? "" : getValueTextRange(element).substring(text);
  }

  /** The manipulator registered (lang.elementManipulator) for a class the element is an instance of, else null. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> ElementManipulator<T> getManipulator(@NotNull T element) {
    for (com.intellij.ide.plugins.PluginDescriptorLoader.ExtensionEntry entry : com.intellij.ide.plugins.PluginDescriptorLoader.loaded().extensions()) {
      if (!"com.intellij.lang.elementManipulator".equals(entry.extensionPoint())) continue;
      String forClass = entry.attributes().get("forClass");
      if (forClass != null && com.intellij.ide.plugins.PluginDescriptorLoader.loadClass(forClass).isInstance(element)) {
        return (ElementManipulator<T>)com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.getInstance().createExtension(entry);
      }
    }
    return null;
  }
}
