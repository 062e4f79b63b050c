package com.google.aiplugin.agents.planning.editor

/** The user's review of a Markdown artifact such as the implementation plan. */
object MarkdownArtifactCommentingSessionEditor {
  /** The comments the user left on one artifact. */
  data class MarkdownArtifactComments(val comments: List<Comment>)

  /** A [comment] on the text at [markdownTextRange] of the artifact, e.g. "12-40" for characters 12 to 40. */
  data class Comment(val comment: String, val markdownTextRange: String)
}
