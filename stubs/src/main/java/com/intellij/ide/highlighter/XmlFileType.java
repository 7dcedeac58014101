// Stand-in for the host platform's XmlFileType: the file type of XML files.
package com.intellij.ide.highlighter;

import com.intellij.lang.xml.XMLLanguage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlFileType extends XmlLikeFileType implements DomSupportEnabled {
  public static final XmlFileType INSTANCE = new XmlFileType();

  private XmlFileType() {
    super(XMLLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "XML";
  }

  @Override
  public @NotNull String getDescription() {
    return "XML";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "xml";
  }

  @Override
  public @Nullable Icon getIcon() {
    return com.intellij.icons.AllIcons.FileTypes.Xml;
  }
}
