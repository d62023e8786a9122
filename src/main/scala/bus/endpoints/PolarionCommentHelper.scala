/*
 * Creates work item comments through the tracker web service as plain text tagged with the
 * comment's content type, not HTML.
 */
package bus.endpoints

import bus.helpers.CommentCommonHelper
import com.polarion.alm.ws.client.types.{Text => PolarionText}
import bus.models.Comment

trait PolarionCommentHelper extends CommentCommonHelper with PolarionServices {

  override val useHtmlForComments: Boolean = false

  override def createComment(identifier: String,
                             propertyName: String,
                             comment: Comment): Unit = {
    require(propertyName == "comments", "Polarion is using property comments for comments")
    val text = comment.text match {
      // A null comment text is passed on as null rather than wrapped in a text object.
      case null => null
      case text => new PolarionText(comment.contentType, text, false)
    }

    trackerWS.createCommentNew(identifier, comment.title, text, null)
  }
}
