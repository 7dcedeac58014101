// Stand-in for the host ML completion plug-in's DecoratingItemsPolicy: which ranked items get marked.
package com.intellij.internal.ml.completion;

import java.util.List;

/**
 * Each nested policy only holds its settings: a threshold, or an unmodifiable list of policies
 * built with List.of.
 */
public interface DecoratingItemsPolicy {
  final class ByAbsoluteThreshold implements DecoratingItemsPolicy {
    private final double myThreshold;

    public ByAbsoluteThreshold(double threshold) {
      myThreshold = threshold;
    }

    public double getThreshold() {
      return myThreshold;
    }
  }

  final class ByRelativeThreshold implements DecoratingItemsPolicy {
    private final double myThreshold;

    public ByRelativeThreshold(double threshold) {
      myThreshold = threshold;
    }

    public double getThreshold() {
      return myThreshold;
    }
  }

  final class Composite implements DecoratingItemsPolicy {
    private final List<DecoratingItemsPolicy> myPolicies;

    public Composite(DecoratingItemsPolicy... policies) {
      myPolicies = List.of(policies);
    }

    public List<DecoratingItemsPolicy> getPolicies() {
      return myPolicies;
    }
  }
}
