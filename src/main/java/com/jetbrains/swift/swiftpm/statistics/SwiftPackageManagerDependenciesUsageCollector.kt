/*
 * Reports, for one project, which remote Swift package dependencies match a fixed list of
 * repositories. Each dependency URL is first reduced to a bare "host/owner/repo" form. URLs of an
 * unrecognized scheme are logged and dropped. The remaining forms are compared against
 * knownRepositories. Each match becomes a "project.dependency" event carrying it as "repository"
 * data. Nothing is reported until the workspace is initialized and holds a Swift package project.
 */
package com.jetbrains.swift.swiftpm.statistics

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.FeatureUsageData
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.containers.HashSet
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import org.jetbrains.annotations.NonNls

class SwiftPackageManagerDependenciesUsageCollector : ProjectUsagesCollector() {
  override fun getGroupId() = "oc.swiftpm.dependencies"

  override fun getVersion() = 3

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    // Returning early avoids reading dependency data from a workspace that is not ready, or that
    // has no package.
    if (!workspace.isInitialized || !workspace.hasSwiftPackageProject()) return emptySet()

    val urls = workspace.remoteDependencyPackages.mapNotNull { dependency ->
      val url = dependency.url.removeSuffix(GIT_SUFFIX)
      when {
        // SSH URLs separate host and path with a colon, so swapping the first colon for a slash
        // aligns them with the HTTP forms. For example, "git@host:owner/repo.git" loses ".git",
        // then "git@", and becomes "host/owner/repo".
        url.startsWith(SSH_PREFIX) -> url.removePrefix(SSH_PREFIX).replaceFirst(':', '/')
        url.startsWith(HTTP_PREFIX) -> url.removePrefix(HTTP_PREFIX)
        url.startsWith(HTTPS_PREFIX) -> url.removePrefix(HTTPS_PREFIX)
        else -> {
          // Unrecognized forms are not guessed at; mapNotNull drops the null so they are never
          // reported.
          log.warn("Unknown dependency URL type: $url")
          null
        }
      }
    }

    // The match is an exact, case-sensitive string comparison. A trailing slash or a different
    // letter case in the URL means no event is sent.
    val knownUrls = urls.filter { knownRepositories.contains(it) }
    return when (knownUrls.size) {
      0 -> emptySet()
      1 -> setOf(MetricEvent("project.dependency", FeatureUsageData().addData("repository", knownUrls.first())))
      else -> knownUrls.mapTo(HashSet(knownUrls.size)) {
        MetricEvent("project.dependency", FeatureUsageData().addData("repository", it))
      }
    }
  }

  companion object {
    private val log = Logger.getInstance(SwiftPackageManagerDependenciesUsageCollector::class.java)

    @NonNls
    private const val SSH_PREFIX = "git@"
    @NonNls
    private const val HTTP_PREFIX = "http://"
    @NonNls
    private const val HTTPS_PREFIX = "https://"
    @NonNls
    private const val GIT_SUFFIX = ".git"

    /**
     * Entries must use the normalized form built above: no scheme, no user prefix and no ".git"
     * suffix.
     */
    @NonNls
    private val knownRepositories: Set<String> = setOf(
      "github.com/AFNetworking/AFNetworking",
      "github.com/airbnb/lottie-ios",
      "github.com/Alamofire/Alamofire",
      "github.com/apple/swift-log",
      "github.com/apple/swift-nio",
      "github.com/apple/swift-package-manager",
      "github.com/apple/swift-syntax",
      "github.com/jdg/MBProgressHUD",
      "github.com/Juanpe/SkeletonView",
      "github.com/mongodb/mongo-swift-driver",
      "github.com/Moya/Moya",
      "github.com/mxcl/PromiseKit",
      "github.com/onevcat/Kingfisher",
      "github.com/PerfectlySoft/Perfect-HTTPServer",
      "github.com/Quick/Nimble",
      "github.com/Quick/Quick",
      "github.com/ReactiveCocoa/ReactiveSwift",
      "github.com/ReactiveX/RxSwift",
      "github.com/robbiehanson/CocoaAsyncSocket",
      "github.com/SDWebImage/SDWebImage",
      "github.com/SnapKit/SnapKit",
      "github.com/swift-server/async-http-client",
      "github.com/swift-server/swift-aws-lambda-runtime",
      "github.com/SwiftWebUI/SwiftWebUI",
      "github.com/SwiftyJSON/SwiftyJSON",
      "github.com/vapor-community/HTMLKit",
      "github.com/vapor/fluent",
      "github.com/vapor/fluent-kit",
      "github.com/vapor/leaf",
      "github.com/vapor/leaf-kit",
      "github.com/vapor/vapor",
      "github.com/xmartlabs/Eureka"
    )
  }
}
