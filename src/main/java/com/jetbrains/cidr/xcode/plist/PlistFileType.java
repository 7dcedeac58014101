/*
 * Registers property lists as an XML-like file type: a single instance bound to a language named
 * Plist, with a display name, a description from CocoaBundle, the plist extension and the
 * properties icon.
 */
package com.jetbrains.cidr.xcode.plist;

import com.intellij.icons.AllIcons;
import com.intellij.ide.highlighter.XmlLikeFileType;
import com.intellij.lang.Language;
import com.jetbrains.cidr.CocoaBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The file type of property lists in XML form (.plist); binary ones are told apart by
 * OCBinaryPlistFileTypeDetector.
 */
public final class PlistFileType extends XmlLikeFileType {
  /**
   * The language is created once here and passed to the type through the private constructor.
   */
  public static final Language LANGUAGE = new Language("Plist") {
  };

  /**
   * The only instance, since the constructor is private.
   */
  public static final PlistFileType INSTANCE = new PlistFileType();

  private PlistFileType() {
    super(LANGUAGE);
  }

  @Override
  @NotNull
  public String getName() {
    return "Plist";
  }

  @Override
  @NotNull
  public String getDescription() {
    return CocoaBundle.message("xcode.plist");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "plist";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Properties;
  }
}
