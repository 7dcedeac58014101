// Stand-in for the host database tool's TypeHelper: a dialect's knowledge of its column types.
package com.intellij.database.dialects.base;

public class TypeHelper {
  public static class SFlakeTypeHelper extends TypeHelper {
  }
}
