/*
 * Reuses the standard XML parser but wraps each parsed file in XibFile, so those files get its
 * navigation behavior.
 */
package com.jetbrains.cidr.xib;

import com.intellij.lang.xml.XMLParserDefinition;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;

public class XibParserDefinition extends XMLParserDefinition {
  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new XibFile(viewProvider);
  }
}
