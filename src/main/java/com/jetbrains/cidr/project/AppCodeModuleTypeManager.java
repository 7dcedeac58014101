/*
 * Module type manager whose default module type is a new AppCodeModuleType on every call.
 */
package com.jetbrains.cidr.project;

import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.module.impl.ModuleTypeManagerImpl;

final class AppCodeModuleTypeManager extends ModuleTypeManagerImpl {
  @Override
  public ModuleType<?> getDefaultModuleType() {
    return new AppCodeModuleType();
  }
}
