// Stand-in for the host platform's ModuleTypeManagerImpl: the application's module type registry.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.ModuleTypeManager;

public class ModuleTypeManagerImpl extends ModuleTypeManager {
}
