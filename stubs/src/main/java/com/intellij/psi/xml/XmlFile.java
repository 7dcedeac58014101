// Stand-in for the host platform's XmlFile: the PSI file of an XML document.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface XmlFile extends PsiFile {
  @Nullable XmlTag getRootTag();
}
