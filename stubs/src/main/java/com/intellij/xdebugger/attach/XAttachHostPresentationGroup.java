// Stand-in for the host platform's XAttachHostPresentationGroup: presentation of a group of attach hosts.
package com.intellij.xdebugger.attach;

public interface XAttachHostPresentationGroup<T extends XAttachHost> extends XAttachPresentationGroup<T> {
}
