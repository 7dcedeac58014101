// Stand-in for the host platform's FileTemplate: a named template of a new file's text.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Properties;

public interface FileTemplate {
  /** The extension of the files made from the template. */
  @NotNull String getExtension();

  /** The template's text with each ${NAME} of the given attributes put in. */
  @NotNull String getText(@NotNull Properties attributes) throws IOException;
}
