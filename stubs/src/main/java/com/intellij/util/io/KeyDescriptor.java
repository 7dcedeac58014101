// Stand-in for the host platform's KeyDescriptor: how an index stores and compares its keys.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface KeyDescriptor<T> {
  void save(DataOutput out, T value) throws IOException;

  T read(DataInput in) throws IOException;
}
