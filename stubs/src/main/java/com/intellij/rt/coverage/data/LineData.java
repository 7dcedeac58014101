// Stand-in for the coverage agent's LineData: hits of one line, with its jumps and switches.
package com.intellij.rt.coverage.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
  private final int line;
  private final String methodSignature;
  private int hits;
  private final List<JumpData> jumps = new ArrayList<>();
  private final List<SwitchData> switches = new ArrayList<>();
  private JumpData[] jumpsArray;
  private SwitchData[] switchesArray;

  public LineData(int line, String methodSignature) {
    this.line = line;
    this.methodSignature = methodSignature;
  }

  public int getLineNumber() {
    return line;
  }

  public String getMethodSignature() {
    return methodSignature;
  }

  public int getHits() {
    return hits;
  }

  public void setHits(int hits) {
    this.hits = hits;
  }

  public JumpData addJump(int index) {
    while (jumps.size() <= index) jumps.add(null);
    JumpData jump = jumps.get(index);
    if (jump == null) {
      jump = new JumpData();
      jumps.set(index, jump);
    }
    return jump;
  }

  public JumpData getJumpData(int index) {
    return index < jumps.size() ? jumps.get(index) : null;
  }

  public SwitchData addSwitch(int index, int[] keys) {
    while (switches.size() <= index) switches.add(null);
    SwitchData data = new SwitchData(keys);
    switches.set(index, data);
    return data;
  }

  public SwitchData getSwitchData(int index) {
    return index < switches.size() ? switches.get(index) : null;
  }

  public JumpData[] getJumps() {
    return jumpsArray;
  }

  public SwitchData[] getSwitches() {
    return switchesArray;
  }

  /** Fixes the jumps and switches added so far into the arrays the getters return. */
  public void fillArrays() {
    jumpsArray = jumps.toArray(new JumpData[0]);
    switchesArray = switches.toArray(new SwitchData[0]);
  }

  /** Adds the other line's hits and jump hits to this line's. */
  public void merge(LineData other) {
    hits += other.hits;
    for (int i = 0; i < other.jumps.size(); i++) {
      JumpData jump = other.jumps.get(i);
      if (jump != null) addJump(i).merge(jump);
    }
  }
}
