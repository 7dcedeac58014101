// Stand-in for the test-reporting library's ServiceMessageVisitor: receives parsed service messages.
package jetbrains.buildServer.messages.serviceMessages;

public interface ServiceMessageVisitor {
}
