/*
 * Builds and refreshes a Swing tree that previews resolve contexts, grouped as root, SDK nodes,
 * architecture nodes and configuration-name leaves. createTreeNodes fills the tree once from
 * XcodeMetaData's enumerated contexts and merges repeated SDKs and architectures into shared
 * nodes. Calling update on the root with Sdk and Arch settings then walks the tree top-down. Each
 * node decides whether it is loaded, reports children whose state flipped to the tree model, and
 * re-sorts its children. An SDK node computes the architectures to load, and its architecture
 * children read that set.
 */
package com.jetbrains.cidr.xcode.settings

import com.google.common.collect.ImmutableMultimap
import com.google.common.collect.Lists
import com.intellij.openapi.project.Project
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurationImpl
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.xcode.frameworks.AppleSdk
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings.Arch
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings.Sdk
import it.unimi.dsi.fastutil.ints.IntArrayList
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

object XCUnloadedResolveContextsPreview {
  @JvmStatic
  fun createTreeNodes(project: Project): RootNode {
    val rootNode = RootNode()

    // Each build configuration gets one display name, which is placed under every SDK/architecture
    // pair in its multimap.
    XcodeMetaData.getInstance(project).enumerateResolveContexts { buildConfig: XCBuildConfiguration, sdkArchs: ImmutableMultimap<AppleSdk, ArchitectureValue> ->
      val config = getDisplayName(buildConfig)

      for ((sdk, archs) in sdkArchs.asMap()) {
        val sdkNode = rootNode.childNodes.find { it.value == sdk } as SdkNode?
                      ?: SdkNode(sdk, true).also { rootNode.add(it) }

        for (arch in archs) {
          val archNode = sdkNode.childNodes.find { it.value == arch }
                         ?: ArchNode(arch, true).also { sdkNode.add(it) }

          val configNodes = archNode.childNodes
          // at most three configurations per architecture, followed by an ellipsis
          if (configNodes.none { it.value == config }) {
            // Sizes 0 to 2 add the name, so a node can hold three names, and size 3 appends "…" as
            // a fourth child. From size 4 on nothing is added, so a fifth distinct configuration
            // is dropped silently.
            when (configNodes.size) {
              in 0..2 -> archNode.add(StringNode(config, false))
              3 -> archNode.add(StringNode("…", false))
            }
          }
        }
      }
    }

    return rootNode
  }

  private fun getDisplayName(buildConfig: XCBuildConfiguration): String {
    val targetName = XcodeMetaData.getTargetName(buildConfig.target)
    val variant: OCVariant = XcodeMetaData.createVariant(buildConfig, null, null)
    return OCResolveConfigurationImpl.getConfigurationDisplayName(targetName, variant)
  }


  interface ValueNode<E : Comparable<E>> : TreeNode {
    val value: E
    val isLoaded: Boolean
    fun update(sdkSettings: Sdk, archSettings: Arch?, treeModel: DefaultTreeModel?): Boolean
  }

  abstract class Node<P : ValueNode<*>, C : ValueNode<*>, E : Comparable<E>> constructor(
    value: E,
    allowsChildren: Boolean,
  ) : DefaultMutableTreeNode(value, allowsChildren), ValueNode<E> {
    override val value: E
      get() = userObject as E
    final override var isLoaded = false
      private set

    val parentNode: P?
      get() = parent as P?
    val childNodes: List<C>
      get() = super.children as List<C>? ?: emptyList()

    protected fun setLoaded(loaded: Boolean) {
      // A missing parent counts as loaded, so a root node follows only the requested flag. A child
      // of an unloaded parent stays unloaded even when requested.
      isLoaded = loaded && parentNode?.isLoaded != false
    }

    protected open val childComparator: Comparator<C> get() = compareBy { it.value }

    private fun sortChildren() {
      ContainerUtil.sort(childNodes, childComparator)
    }

    /**
     * Returns true only when this node's own loaded flag flipped, so the parent can report it by
     * index.
     */
    final override fun update(
      sdkSettings: Sdk, archSettings: Arch?, treeModel: DefaultTreeModel?
    ): Boolean {
      val wasLoaded = isLoaded
      // Marks the node provisionally loaded, subject to its parent. The SdkNode and ArchNode hooks
      // then replace this with their real decision before the children are visited.
      setLoaded(true)

      val update = update(sdkSettings, archSettings, treeModel, wasLoaded)
      // Sorting runs after the recursive update, so the indices reported to the tree model refer
      // to the order before sorting.
      sortChildren()
      return update
    }

    protected open fun update(
      sdkSettings: Sdk, archSettings: Arch?, treeModel: DefaultTreeModel?, wasLoaded: Boolean
    ): Boolean {
      // Children update after this node's flag is final, so their setLoaded sees the current
      // parent state. A null treeModel skips the notification.
      IntArrayList(childCount).let { changed ->
        childNodes.forEachIndexed { i, node ->
          if (node.update(sdkSettings, archSettings, treeModel)) {
            changed.add(i)
          }
        }
        treeModel?.nodesChanged(this, changed.toIntArray())
      }
      return wasLoaded != isLoaded
    }
  }

  /**
   * Has no parent, so it is always loaded once updated.
   */
  class RootNode : StringNode("", true)

  open class StringNode constructor(
    string: String,
    allowsChildren: Boolean
  ) : Node<ValueNode<*>, ValueNode<*>, String>(string, allowsChildren)

  class SdkNode(
    sdk: AppleSdk, allowsChildren: Boolean
  ) : Node<ValueNode<*>, ArchNode, AppleSdk>(sdk, allowsChildren) {
    var archsLoaded: Set<ArchitectureValue>? = null

    /**
     * Architecture nodes are ordered by descending value, while other nodes use ascending order.
     */
    override val childComparator: Comparator<ArchNode> get() = compareByDescending { it.value }

    override fun update(
      sdkSettings: Sdk, archSettings: Arch?, treeModel: DefaultTreeModel?, wasLoaded: Boolean
    ): Boolean {
      val sdk = value
      val platformType = sdk.platformType
      setLoaded(sdkSettings.shouldLoad(platformType))

      val archs = Lists.transform(childNodes) { it!!.value }
      // A null set means no architecture filtering. This covers a missing Arch settings object, an
      // unloaded SDK, or an SDK with no children.
      archsLoaded = if (archSettings != null && isLoaded && childCount > 0) {
        archSettings.getArchsToLoad(archs).toSet()
      } else {
        null
      }
      return super.update(sdkSettings, archSettings, treeModel, wasLoaded)
    }

    /**
     * Passes 1 for simulator platforms and 0 otherwise to the bundle message.
     */
    override fun toString() = value.platform.run { AppCodeBundle.message("sdk.platform.name", displayName, if (isSimulator) 1 else 0) }
  }

  class ArchNode(
    arch: ArchitectureValue,
    allowsChildren: Boolean
  ) : Node<SdkNode, ValueNode<*>, ArchitectureValue>(arch, allowsChildren) {
    override fun update(sdkSettings: Sdk, archSettings: Arch?, treeModel: DefaultTreeModel?, wasLoaded: Boolean): Boolean {
      // Loaded when the parent has no filter or its filter contains this architecture. setLoaded
      // still forces false under an unloaded SDK.
      setLoaded(parentNode?.archsLoaded.let { it == null || it.contains(value) })
      return super.update(sdkSettings, archSettings, treeModel, wasLoaded)
    }
  }
}
