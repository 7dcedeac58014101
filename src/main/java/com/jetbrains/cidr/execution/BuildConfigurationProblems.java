package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The problems found while checking the build configuration of a run configuration, with the fixes
 * offered for them.
 */
public class BuildConfigurationProblems {
  @NotNull public final List<@Nls String> problems = new ArrayList<>();
  @NotNull public final List<Fix> fixes = new ArrayList<>();

  public boolean hasProblems() {
    return !problems.isEmpty();
  }

  /**
   * The problems, one a line.
   */
  @NotNull
  public @Nls String getText() {
    return StringUtil.join(problems, "\n");
  }

  /**
   * The problems as HTML, one a line.
   */
  @NotNull
  public @Nls String getHtmlProblems() {
    StringBuilder result = new StringBuilder("<html>");
    for (int i = 0; i < problems.size(); i++) {
      if (i > 0) result.append("<br>");
      result.append(StringUtil.escapeXmlEntities(problems.get(i)));
    }
    return result.append("</html>").toString();
  }

  /**
   * A change that mends a problem.
   */
  public abstract static class Fix {
    @NotNull private final @Nls String myText;

    protected Fix(@NotNull @Nls String text) {
      myText = text;
    }

    @NotNull
    public @Nls String getText() {
      return myText;
    }

    public abstract void apply();
  }
}
