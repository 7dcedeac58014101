// Stand-in for the coverage agent's ProjectData: the per-class coverage data of one run.
package com.intellij.rt.coverage.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectData {
  private final Map<String, ClassData> classes = new LinkedHashMap<>();

  public synchronized ClassData getOrCreateClassData(String name) {
    return classes.computeIfAbsent(name, ClassData::new);
  }

  public synchronized ClassData getClassData(String name) {
    return classes.get(name);
  }

  public synchronized Map<String, ClassData> getClasses() {
    return new LinkedHashMap<>(classes);
  }
}
