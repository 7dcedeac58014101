/*
 * Declares the Podfile file type as a Ruby-language type with the CocoaPods icon. FILE_TYPE is its
 * only instance because the constructor is private.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.AppcodeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.RubyFileType;

public class CocoaPodsFileType extends LanguageFileType {
  public static final FileType FILE_TYPE = new CocoaPodsFileType();

  private CocoaPodsFileType() {
    // The true flag marks this type as a secondary file type of the Ruby language.
    super(RubyFileType.RUBY.getLanguage(), true);
  }

  @NotNull
  @Override
  public String getName() {
    return "Podfile";
  }

  @NotNull
  @Override
  @NonNls
  public String getDescription() {
    return "CocoaPods Podfile";
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // Returns an empty default extension, so no suffix is tied to this type by default.
    return "";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AppcodeIcons.CocoaPods;
  }
}
