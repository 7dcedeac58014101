// Stand-in for the host platform's AdvancedSettingsConfigurable: the Advanced Settings page, looked up by its type.
package com.intellij.openapi.options.advanced;

import com.intellij.openapi.options.Configurable;

public abstract class AdvancedSettingsConfigurable implements Configurable {
}
