package com.jetbrains.gsa.files;

import java.util.List;

/**
 * The echo file (-echo): lists what was collected, each nonterminal with its rule, then the tokens
 * with their kinds.
 */
public class EchoFile extends File {
  private final StringBuilder echo = new StringBuilder();

  public EchoFile(String path) {
    super(path);
  }

  @Override
  public void collect() {
    echo.append("Nonterminals:\n");
    for (NontermFile nonterm : NontermFile.collected.values()) {
      StringBuilder rule = new StringBuilder();
      for (List<String> alternative : nonterm.alternatives)
        rule.append(rule.length() == 0 ? "" : " | ").append(String.join(" ", alternative));
      echo.append("  ").append(nonterm.qualifiedName).append(" ::= ").append(rule).append("\n");
    }
    echo.append("Tokens:\n");
    int kind = 1;
    for (String token : NontermFile.tokens())
      echo.append("  ").append(token).append(" = ").append(kind++).append("\n");
  }

  @Override
  protected String text() {
    return echo.toString();
  }
}
