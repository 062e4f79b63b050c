/*
 * Grants URL reads through a state of included and excluded URL patterns held by the shared
 * READ_URL_PERMISSION. A request carries a raw URL string, and match passes it to
 * UrlPermissionState.getDecision when the stored state is a UrlPermissionState, returning null
 * otherwise. When the user is prompted, the request builds a dialog whose persistent options add
 * an origin or "*" to the included list, or "*" to the excluded list, through the checker's
 * updateState. Later calls to match can then decide without asking.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.permissions.PermissionChecker.Context
import java.net.MalformedURLException
import java.net.URL

/**
 * Permission for accessing URLs.
 *
 * Requests are checked against the shared [SharedPermissions.READ_URL_PERMISSION].
 */
open class UrlPermission(
  id: String,
  displayName: String,
  hint: String = "",
  icon: ToolIcon = BasicToolIcon.WEB,
) : Permission(id, displayName, hint, icon) {

  override fun match(
    context: Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    // No check ties the request to this instance; any UrlPermission given a UrlPermissionRequest
    // and a UrlPermissionState answers it.
    if (request is UrlPermissionRequest && state is UrlPermissionState) {
      return state.getDecision(request.url)
    }
    return null
  }

  fun request(url: String): UrlPermissionRequest {
    return UrlPermissionRequest(url)
  }

  override val defaultState = UrlPermissionState()

  class UrlPermissionRequest(val url: String) : PermissionRequest() {
    // Returns the shared permission rather than this instance, so every URL request reads and
    // updates that one state.
    override fun associatedPermissions(context: Context): List<Permission> {
      return listOf(SharedPermissions.READ_URL_PERMISSION)
    }

    override fun displayName(): String {
      return "The agent wants permission to read URL $url"
    }

    // Gives no rationale unless the shared state is a UrlPermissionState; in that case it names
    // the first included entry for which urlMatches reports a match.
    override fun createRequestRationale(context: Context): String? {
      val state =
        context.checker.settings.get(SharedPermissions.READ_URL_PERMISSION)
          as? UrlPermissionState ?: return null
      val matchingInclude = state.included.firstOrNull { UrlPermissionState.urlMatches(url, it) }
      if (matchingInclude != null) {
        return "You've already approved $matchingInclude, but this URL is not covered by that approval."
      }
      return null
    }

    override fun getApprovalOptions(context: Context): ApprovalOptions {
      val permission = SharedPermissions.READ_URL_PERMISSION
      // A malformed URL leaves parsedUrl and domain null, which drops the per-domain option and
      // shows the URL as given.
      val parsedUrl =
        try {
          URL(url)
        } catch (_: MalformedURLException) {
          null
        }
      val domain: String? = parsedUrl?.host
      return ApprovalOptions(
        context.project,
        this,
        permission,
        context.checker,
        BasicToolIcon.WEB,
        buildString {
          append("The agent needs your permission to read [${parsedUrl ?: url}](${parsedUrl ?: url}).")
          appendRationale(context)
          append("\n")
          append("Allow agents and tools to read URLs?")
        },
        juiChangePathHandler = { urlString: String -> navigateToPath(context.project, urlString) },
        options =
          buildList {
            add(
              ApprovalOption(
                "Allow",
                "Allow reading this URL once, but ask again next time",
                default = true,
                action = { PermissionDecision.APPROVED },
              )
            )
            add(
              ApprovalOption(
                "Cancel and do not allow",
                "Don't allow this time, but ask again next time",
                action = { PermissionDecision.DENIED },
              )
            )
            // domain is non-null only when parsing succeeded, which is why the action below can
            // dereference parsedUrl with !!.
            if (domain != null) {
              add(
                ApprovalOption(
                  "Always allow $domain",
                  "Always allow reading any URL from $domain",
                  action = {
                    context.checker.updateState(permission) { state ->
                      with(UrlPermissionState) {
                        state.updateIncludedUrls(listOf("${parsedUrl!!.protocol}://${domain}${if (parsedUrl.port != -1) ":${parsedUrl.port}" else ""}"))
                      }
                    }
                    PermissionDecision.APPROVED
                  },
                )
              )
            }
            // "*" in the included list is the catch-all approval; the Never option writes the same
            // wildcard to the excluded list instead.
            add(
              ApprovalOption(
                "Allow all URLs",
                "Always allow reading any URL",
                action = {
                  context.checker.updateState(permission) { state ->
                    with(UrlPermissionState) { state.updateIncludedUrls(listOf("*")) }
                  }
                  PermissionDecision.APPROVED
                },
              )
            )
            add(
              ApprovalOption(
                "Never allow",
                "Never allow reading any URL",
                action = {
                  context.checker.updateState(permission) { state ->
                    with(UrlPermissionState) { state.updateExcludedUrls(listOf("*")) }
                  }
                  PermissionDecision.DENIED
                },
              )
            )
          },
      )
    }
  }
}
