// Stand-in for the host platform's TestStateStorage: the last result of each test of the project, by the test's location URL.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TestStateStorage {
  private static final Key<TestStateStorage> KEY = Key.create("TestStateStorage");

  /** How a test ended, from best to worst; the test runner writes it. */
  public enum Magnitude { PASSED, IGNORED, FAILED, ERROR }

  public static final class Record {
    public final @NotNull Magnitude magnitude;

    public Record(@NotNull Magnitude magnitude) {
      this.magnitude = magnitude;
    }
  }

  private final Map<String, Record> myStates = new ConcurrentHashMap<>();

  public static @NotNull TestStateStorage getInstance(@NotNull Project project) {
    synchronized (project) {
      TestStateStorage storage = project.getUserData(KEY);
      if (storage == null) project.putUserData(KEY, storage = new TestStateStorage());
      return storage;
    }
  }

  public @Nullable Record getState(@NotNull String testUrl) {
    return myStates.get(testUrl);
  }

  public void writeState(@NotNull String testUrl, @NotNull Record record) {
    myStates.put(testUrl, record);
  }
}
