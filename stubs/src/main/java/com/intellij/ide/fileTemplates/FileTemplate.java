// Stand-in for the host platform's FileTemplate: a named template of a new file's text.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public interface FileTemplate {
  /** The extension of the files made from the template. */
  @NotNull String getExtension();
}
