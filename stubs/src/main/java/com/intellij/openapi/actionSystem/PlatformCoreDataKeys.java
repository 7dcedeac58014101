// Stand-in for the host platform's PlatformCoreDataKeys: here only the module of the action's context.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;

public class PlatformCoreDataKeys extends CommonDataKeys {
  public static final DataKey<Module> MODULE = DataKey.create("module");
}
