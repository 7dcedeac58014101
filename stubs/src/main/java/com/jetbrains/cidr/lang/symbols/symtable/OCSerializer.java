// Stand-in for the C/C++ language engine's OCSerializer: a Kryo instance that subclasses register their types with.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.esotericsoftware.kryo.Kryo;
import org.jetbrains.annotations.NotNull;

public abstract class OCSerializer {
  private Kryo myKryo;

  protected abstract void registerSerializers();

  public synchronized @NotNull Kryo getKryo() {
    if (myKryo == null) {
      myKryo = new Kryo();
      registerSerializers();
    }
    return myKryo;
  }
}
