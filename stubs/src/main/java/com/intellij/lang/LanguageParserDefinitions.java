// Stand-in for the host platform's LanguageParserDefinitions: the parser definition registered for a language.
package com.intellij.lang;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class LanguageParserDefinitions {
  public static final String EP_NAME = "com.intellij.lang.parserDefinition";
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

  private LanguageParserDefinitions() {
  }

  /** The definition registered under lang.parserDefinition with the language's id; null when none is. */
  public ParserDefinition forLanguage(@NotNull Language language) {
    List<?> definitions = ExtensionsAreaImpl.getInstance().getExtensions(EP_NAME);
    int i = 0;
    for (PluginDescriptorLoader.ExtensionEntry entry : PluginDescriptorLoader.loaded().extensions()) {
      if (!entry.extensionPoint().equals(EP_NAME)) continue;
      if (language.getID().equals(entry.attributes().get("language")) && i < definitions.size()) return (ParserDefinition)definitions.get(i);
      i++;
    }
    return null;
  }
}
