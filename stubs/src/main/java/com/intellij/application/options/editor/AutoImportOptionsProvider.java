// Stand-in for the host platform's AutoImportOptionsProvider: a language's part of the Auto Import settings page,
// registered under com.intellij.autoImportOptionsProvider.
package com.intellij.application.options.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface AutoImportOptionsProvider extends UnnamedConfigurable {
}
