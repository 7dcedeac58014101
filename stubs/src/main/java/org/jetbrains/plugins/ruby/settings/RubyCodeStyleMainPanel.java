// Stand-in for the Ruby plugin's RubyCodeStyleMainPanel: the tabs of the Ruby code style page.
package org.jetbrains.plugins.ruby.settings;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public class RubyCodeStyleMainPanel extends CodeStyleAbstractPanel {
  public RubyCodeStyleMainPanel(CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(settings);
  }
}
