/*
 * Custom code style settings stored under clangFormatSettings: ENABLED starts false, so
 * clang-format stays off until it is enabled.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class ClangFormatSettings extends CustomCodeStyleSettings {
    public boolean ENABLED = false;
    public String SOURCE_URL = "Default";

    public ClangFormatSettings(CodeStyleSettings container) {
        super("clangFormatSettings", container);
    }
}
