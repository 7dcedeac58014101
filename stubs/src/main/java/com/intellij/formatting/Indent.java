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

  /** The kinds of indent a block or a line can take. */
  public enum Type {
    NONE, NORMAL, CONTINUATION, SPACES, LABEL, CONTINUATION_WITHOUT_FIRST, ABSOLUTE_NONE, ABSOLUTE_LABEL, ABSOLUTE
  }

  private int mySpaces;

  /** The kind of this indent, read from the name it was made with. */
  public Type getType() {
    return Type.valueOf(myKind);
  }

  /** The count of spaces of a SPACES indent. */
  public int getSpaces() {
    return mySpaces;
  }

  public static Indent getSpaceIndent(int spaces) {
    return getIndent(Type.SPACES, spaces, false, false);
  }

  public static Indent getIndent(Type type, int spaces, boolean relativeToDirectParent, boolean enforceIndentToChildren) {
    Indent indent = new Indent(type.name());
    indent.mySpaces = spaces;
    return indent;
  }
}
