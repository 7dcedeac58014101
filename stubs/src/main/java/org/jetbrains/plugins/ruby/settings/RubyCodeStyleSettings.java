// Stand-in for the Ruby plugin's RubyCodeStyleSettings: the Ruby language's own code style options.
package org.jetbrains.plugins.ruby.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class RubyCodeStyleSettings extends CustomCodeStyleSettings {
  public RubyCodeStyleSettings(CodeStyleSettings container) {
    super("RubyCodeStyleSettings", container);
  }
}
