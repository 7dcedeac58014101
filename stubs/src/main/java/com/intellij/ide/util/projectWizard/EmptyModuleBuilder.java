// Stand-in for the host platform's EmptyModuleBuilder: builds a module with no particular content.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.module.EmptyModuleType;
import com.intellij.openapi.module.ModuleType;

public class EmptyModuleBuilder {
  public ModuleType getModuleType() {
    return EmptyModuleType.getInstance();
  }
}
