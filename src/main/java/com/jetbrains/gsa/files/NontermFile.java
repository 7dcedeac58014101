/*
 * Reads one Java source of the grammar directory and collects the alternatives of its rule comment
 * lines. When it finds any, it registers the file in the shared sorted map of nonterminals. text()
 * rebuilds the source: it drops the previous generated block between the BEGIN and END lines, adds
 * the import line if it is missing, and inserts a new parse(Parser) method before the last closing
 * brace. collect() must run first, because text() uses the source and alternatives it fills in,
 * and tokens() only sees files collected so far.
 */
package com.jetbrains.gsa.files;

import com.jetbrains.gsa.others.GSAException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A Java source of the grammar directory. It is a nonterminal when it declares rules: lines
 * {@code // rule: A B | C} whose alternatives, split by '|', are symbols split by blanks; a symbol in
 * capitals (NUMBER, PLUS_SIGN) is a token, any other name is a nonterminal class. The class is
 * rewritten with a generated {@code parse(Parser)} method that tries the alternatives in order.
 */
public class NontermFile extends File {
  /**
   * collect() matches this prefix against the trimmed line, so indentation before the comment is
   * allowed.
   */
  static final String RULE = "// rule:";
  /**
   * text() finds the previous method by these exact lines. They must stay identical to what it
   * writes, or old methods are kept next to new ones.
   */
  private static final String BEGIN = "  // GSA: generated parse method, rewritten on each run";
  private static final String END = "  // GSA: end";

  /**
   * The nonterminals collected in this run, by qualified class name, sorted.
   */
  static final Map<String, NontermFile> collected = new TreeMap<>();

  /**
   * Set by collect(): true once at least one alternative was read.
   */
  public boolean isNonterm;
  final String className;
  String qualifiedName;
  final List<List<String>> alternatives = new ArrayList<>();
  private final String importDir;
  private String source;

  public NontermFile(String path, String importDir) {
    super(path);
    this.importDir = importDir;
    String name = Path.of(path).getFileName().toString();
    // The path must end in .java, because the last five characters are cut off whatever they are.
    className = name.substring(0, name.length() - ".java".length());
    // Stays the bare class name unless collect() finds a package line.
    qualifiedName = className;
  }

  /**
   * A token is an upper-case letter followed by upper-case letters, digits or underscores.
   * PLUS_SIGN and A1 are tokens, while Expr and a.b.Expr are not.
   */
  static boolean isToken(String symbol) {
    return symbol.matches("[A-Z][A-Z0-9_]*");
  }

  /**
   * The tokens named by the rules of all collected nonterminals, sorted.
   */
  static SortedSet<String> tokens() {
    // A TreeSet keeps the names sorted and without duplicates, so a token used in several rules
    // appears once.
    SortedSet<String> tokens = new TreeSet<>();
    for (NontermFile nonterm : collected.values())
      for (List<String> alternative : nonterm.alternatives)
        for (String symbol : alternative)
          if (isToken(symbol)) tokens.add(symbol);
    return tokens;
  }

  @Override
  public void collect() throws GSAException {
    try {
      source = Files.readString(Path.of(path), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new GSAException("Cannot read " + path, e);
    }
    // Splitting on the newline leaves a carriage return at the end of CRLF lines, and trim()
    // removes it.
    for (String line : source.split("\n")) {
      String trimmed = line.trim();
      // The line "package a.b;" turns a class Expr into a.b.Expr.
      if (trimmed.startsWith("package ") && trimmed.endsWith(";"))
        qualifiedName = trimmed.substring("package ".length(), trimmed.length() - 1).trim() + "." + className;
      if (!trimmed.startsWith(RULE)) continue;
      // The limit of -1 keeps trailing empty pieces. So "A |" gives two alternatives, and the
      // blank second one is rejected below.
      for (String alternative : trimmed.substring(RULE.length()).split("\\|", -1)) {
        List<String> symbols = Arrays.asList(alternative.trim().split("\\s+"));
        if (alternative.isBlank())
          throw new GSAException(path + ": empty alternative in rule '" + trimmed + "'");
        // Dotted names such as a.b.Expr are accepted, so a symbol may name a class of another
        // package.
        for (String symbol : symbols)
          if (!symbol.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))
            throw new GSAException(path + ": '" + symbol + "' is no token or class name");
        alternatives.add(symbols);
      }
    }
    isNonterm = !alternatives.isEmpty();
    // The map is keyed by qualified name, so a second file with the same package and class
    // replaces the first.
    if (isNonterm) collected.put(qualifiedName, this);
  }

  @Override
  protected String text() throws GSAException {
    // Line endings are made single newlines, so that the +1 below skips exactly the line break
    // after END.
    String text = source.replace("\r\n", "\n");
    int begin = text.indexOf(BEGIN);
    int end = text.indexOf(END);
    // The old block is cut only when both markers are present in that order. The END line and its
    // newline go with it.
    if (begin >= 0 && end > begin)
      text = text.substring(0, begin) + text.substring(end + END.length() + 1);
    String importLine = "import " + importDir + ".*;\n";
    if (!importDir.isEmpty() && !text.contains(importLine)) {
      // The import goes right after the first line when the text starts with a package line, and
      // at the very top otherwise.
      int packageEnd = text.startsWith("package ") ? text.indexOf('\n') + 1 : 0;
      text = text.substring(0, packageEnd) + importLine + text.substring(packageEnd);
    }
    StringBuilder method = new StringBuilder(BEGIN).append("\n")
      .append("  public static boolean parse(Parser p) {\n")
      .append("    int start = p.pos();\n");
    // Each alternative becomes one test. For "NUMBER | Expr PLUS_SIGN Term", the first test is
    // p.token(LexerConsts.NUMBER), and the second chains Expr.parse(p), the PLUS_SIGN token and
    // Term.parse(p). After each failed alternative the parser is reset to start.
    for (List<String> alternative : alternatives) {
      List<String> calls = new ArrayList<>();
      for (String symbol : alternative)
        calls.add(isToken(symbol) ? "p.token(LexerConsts." + symbol + ")" : symbol + ".parse(p)");
      method.append("    if (").append(String.join(" && ", calls)).append(") return true;\n")
        .append("    p.reset(start);\n");
    }
    method.append("    return false;\n  }\n").append(END).append("\n");
    // The last closing brace in the text is taken as the end of the class body.
    int close = text.lastIndexOf('}');
    if (close < 0) throw new GSAException(path + ": no class body to put the parse method in");
    return text.substring(0, close) + method + text.substring(close);
  }
}
