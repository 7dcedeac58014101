// Stand-in for the Python plugin's PyActiveSdkModuleConfigurable: the Python interpreter page, looked up by its type.
package com.jetbrains.python.configuration;

import com.intellij.openapi.options.Configurable;

public abstract class PyActiveSdkModuleConfigurable implements Configurable {
}
