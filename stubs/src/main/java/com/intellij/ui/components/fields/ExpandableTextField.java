// Stand-in for the host platform's expandable text field: a one-line field whose text the popup
// editor shows split into lines by the parser and joins back with the joiner.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class ExpandableTextField extends ExtendableTextField {
  private final Function<? super String, ? extends List<String>> myParser;
  private final Function<? super List<String>, String> myJoiner;

  public ExpandableTextField(@NotNull Function<? super String, ? extends List<String>> parser,
                             @NotNull Function<? super List<String>, String> joiner) {
    myParser = parser;
    myJoiner = joiner;
  }


  /** A field whose text is split into and joined from parameters as a command line is. */
  public ExpandableTextField() {
    this(com.intellij.util.execution.ParametersListUtil::parse, com.intellij.util.execution.ParametersListUtil::join);
  }
}
