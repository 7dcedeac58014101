// Stand-in for the sourceglider data-flow engine's parser Context: the state one RML program is translated in.
package com.jetbrains.sourceglider.scripts.rml.parser;

import org.jetbrains.annotations.NotNull;

public class Context {
  private final VariablesManager myVariablesManager;

  public Context(@NotNull VariablesManager variablesManager) {
    myVariablesManager = variablesManager;
  }

  public @NotNull VariablesManager getVariablesManager() {
    return myVariablesManager;
  }
}
