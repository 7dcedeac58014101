// Stand-in for the host platform's XmlFileImpl: an XML PSI file; no tree is parsed here, so it has no root tag.
package com.intellij.psi.impl.source.xml;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlFileImpl extends PsiFileBase implements XmlFile {
  private final IElementType myElementType;

  public XmlFileImpl(@NotNull FileViewProvider viewProvider, @NotNull IElementType elementType) {
    super(viewProvider, new Language("XML") { });
    myElementType = elementType;
  }

  public @NotNull IElementType getElementType() {
    return myElementType;
  }

  @Override
  public @Nullable XmlTag getRootTag() {
    return null;
  }
}
