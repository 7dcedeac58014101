// Stand-in for the host platform's Indent: the indent kind of a formatting block.
package com.intellij.formatting;

public class Indent {
  private final String myKind;

  public Indent(String kind) {
    myKind = kind;
  }

  public static Indent getNoneIndent() {
    return new Indent("NONE");
  }

  public static Indent getNormalIndent() {
    return new Indent("NORMAL");
  }

  @Override
  public String toString() {
    return myKind;
  }
}
