// Stand-in for the coverage agent's SwitchData: keys of one switch with the hits of each key.
package com.intellij.rt.coverage.data;

public class SwitchData {
  private int[] keys;
  private int[] hits;
  private int defaultHits;

  public SwitchData(int[] keys) {
    this.keys = keys;
    this.hits = new int[keys.length];
  }

  public int[] getKeys() {
    return keys;
  }

  public int[] getHits() {
    return hits;
  }

  public int getDefaultHits() {
    return defaultHits;
  }

  public void setDefaultHits(int defaultHits) {
    this.defaultHits = defaultHits;
  }

  public void setKeysAndHits(int[] keys, int[] hits) {
    this.keys = keys;
    this.hits = hits;
  }
}
