// Stand-in for the host platform's ExternalSystemExecutionSettings: options of one external system run.
package com.intellij.openapi.externalSystem.model.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExternalSystemExecutionSettings implements Serializable {
  private final List<String> arguments = new ArrayList<>();
  private boolean verboseProcessing;

  public List<String> getArguments() {
    return arguments;
  }

  public boolean isVerboseProcessing() {
    return verboseProcessing;
  }

  public void setVerboseProcessing(boolean verboseProcessing) {
    this.verboseProcessing = verboseProcessing;
  }
}
