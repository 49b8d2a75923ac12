/*
 * Names the two modes a space comments view runs in: Comments or Replies.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

enum class SpaceCommentsMode { Comments, Replies }
