// Stand-in for the Ruby plug-in's RubyLanguage: the Ruby language id.
package org.jetbrains.plugins.ruby.ruby.lang;

import com.intellij.lang.Language;

public final class RubyLanguage extends Language {
  public static final RubyLanguage INSTANCE = new RubyLanguage();

  private RubyLanguage() {
    super("ruby");
  }
}
