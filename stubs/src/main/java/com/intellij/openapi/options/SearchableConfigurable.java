// Stand-in for the host platform's SearchableConfigurable: a settings page with an id.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

public interface SearchableConfigurable extends Configurable {
  @NotNull String getId();
}
