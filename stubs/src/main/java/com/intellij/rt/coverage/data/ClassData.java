// Stand-in for the coverage agent's ClassData: the line data of one class (here: one source file).
package com.intellij.rt.coverage.data;

public class ClassData {
  private final String name;
  private Object[] lines;

  public ClassData(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Object[] getLines() {
    return lines;
  }

  public void setLines(Object[] lines) {
    this.lines = lines;
  }

  public LineData getLineData(int line) {
    return lines == null || line < 0 || line >= lines.length ? null : (LineData)lines[line];
  }
}
