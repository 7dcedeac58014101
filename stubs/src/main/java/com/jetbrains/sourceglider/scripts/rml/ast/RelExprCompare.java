// Stand-in for the sourceglider data-flow engine's RelExprCompare: comparison of two attribute values (variables or constants): 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprCompare extends RelExpr {
  private final int operation;
  private final String left;
  private final boolean leftConstant;
  private final String right;
  private final boolean rightConstant;
  private final Context context;

  public RelExprCompare(int operation, String left, boolean leftConstant, String right, boolean rightConstant, Context context) {
    this.operation = operation;
    this.left = left;
    this.leftConstant = leftConstant;
    this.right = right;
    this.rightConstant = rightConstant;
    this.context = context;
  }

  public int getOperation() {
    return operation;
  }

  public String getLeft() {
    return left;
  }

  public boolean isLeftConstant() {
    return leftConstant;
  }

  public String getRight() {
    return right;
  }

  public boolean isRightConstant() {
    return rightConstant;
  }

  public Context getContext() {
    return context;
  }
}
