// Stand-in for the host platform's IndentOptionsEditor: the editor of a language's indent options.
package com.intellij.application.options;

public class IndentOptionsEditor {
}
