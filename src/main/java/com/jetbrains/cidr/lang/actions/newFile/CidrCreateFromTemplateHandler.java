/*
 * Claims the file templates whose extension the C-family tables count as a source or a header, and
 * leaves their creation to the default handler.
 */
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.ide.fileTemplates.DefaultCreateFromTemplateHandler;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the files of the C-family templates: sources and headers.
 */
public class CidrCreateFromTemplateHandler extends DefaultCreateFromTemplateHandler {
  @Override
  public boolean handlesTemplate(@NotNull FileTemplate template) {
    // A fixed base name makes the checks judge only the extension; e.g. extension h is tested as
    // template.h.
    String name = "template." + template.getExtension();
    return OCFileTypeHelpers.isSourceFile(name) || OCFileTypeHelpers.isHeaderFile(name);
  }
}
