// Stand-in for the host platform's PlatformCoreDataKeys: the module and the component of the action's context.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;

public class PlatformCoreDataKeys extends CommonDataKeys {
  public static final DataKey<Module> MODULE = DataKey.create("module");
  public static final DataKey<java.awt.Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
}
