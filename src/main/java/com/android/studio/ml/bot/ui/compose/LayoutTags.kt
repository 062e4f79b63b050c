package com.android.studio.ml.bot.ui.compose

/** Test tags of the chat's Compose UI, one tree of names as the UI is laid out. */
object LayoutTags {
  object Timeline {
    object Content {
      object History {
        /** Tags of the history message at [index]. */
        class Message(val index: Int) {
          private val prefix = "chat.timeline.content.history.message.$index"
          val shimmerPlaceholder = "$prefix.shimmerPlaceholder"
          val editInput = "$prefix.edit.input"
          val editCancelButton = "$prefix.edit.cancelButton"
          val editUpdateButton = "$prefix.edit.updateButton"
          val attachments = Attachments("$prefix.attachments")

          /** Tags of a message's attached images. */
          class Attachments(val root: String) {
            fun imageWithIndex(index: Int) = ImageAttachment("$root.image.$index")

            class ImageAttachment(val root: String) {
              val loadingIndicator = "$root.loadingIndicator"
              val loadedImage = "$root.loadedImage"
              val errorPlaceholder = "$root.errorPlaceholder"
            }
          }
        }
      }

      object EmptyState {
        object AnnouncementCard {
          const val root = "chat.timeline.content.emptyState.announcementCard.root"
          const val markdown = "chat.timeline.content.emptyState.announcementCard.markdown"
        }
      }
    }
  }
}
