// Stand-in for the Ruby plug-in's RubyFileType: the file type of Ruby sources.
package org.jetbrains.plugins.ruby.ruby.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class RubyFileType extends LanguageFileType {
  public static final RubyFileType RUBY = new RubyFileType();

  private RubyFileType() {
    super(RubyLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "Ruby";
  }

  @Override
  public @NotNull String getDescription() {
    return "Ruby";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "rb";
  }

  /**
   * Null here, while the Ruby plug-in's file type gives its Ruby icon.
   */
  @Override
  public Icon getIcon() {
    return null;
  }
}
