// Stand-in for the coverage agent's JumpData: hits of the two ways of one conditional jump.
package com.intellij.rt.coverage.data;

public class JumpData {
  private int trueHits;
  private int falseHits;

  public int getTrueHits() {
    return trueHits;
  }

  public void setTrueHits(int trueHits) {
    this.trueHits = trueHits;
  }

  public int getFalseHits() {
    return falseHits;
  }

  public void setFalseHits(int falseHits) {
    this.falseHits = falseHits;
  }

  public void merge(JumpData other) {
    trueHits += other.trueHits;
    falseHits += other.falseHits;
  }
}
