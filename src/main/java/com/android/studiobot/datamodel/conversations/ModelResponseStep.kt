/*
 * Defines a model reply step in which the thought, text, image and signature may each be null.
 */
package com.android.studiobot.datamodel.conversations

import com.android.studiobot.datamodel.data.Blob

interface ModelResponseStep : Step {
  val thought: String?
  val text: String?
  val image: Blob?
  val thoughtSignature: String?
}
