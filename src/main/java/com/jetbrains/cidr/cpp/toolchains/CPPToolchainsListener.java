package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Changes of the configured toolchains, published on the application message bus.
 */
public interface CPPToolchainsListener {
  Topic<CPPToolchainsListener> TOPIC = Topic.create("CPP toolchains changes", CPPToolchainsListener.class);

  /** Old toolchain names mapped to their new names. */
  default void toolchainsRenamed(@NotNull Map<String, String> renamed) {
  }

  /** The toolchains whose CMake or environment settings changed. */
  default void toolchainCMakeEnvironmentChanged(@NotNull java.util.Set<CPPToolchains.Toolchain> toolchains) {
  }
}
