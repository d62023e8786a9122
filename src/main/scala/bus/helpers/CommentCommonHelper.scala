package bus.helpers

import bus.models.{Comment, PropType, Resource}

trait CommentCommonHelper {

  def useHtmlForComments: Boolean

  def createComment(identifier: String, propertyName: String, comment: Comment): Unit

  /**
   * Creates each comment of the new resource that the old one lacks (same title and text).
   * Comments are never changed or deleted.
   */
  def updateComments(newResource: Resource, oldResourceOpt: Option[Resource]): Unit = {
    val contentType = if (useHtmlForComments) "text/html" else "text/plain"
    newResource.resourceTypeRun.inPropertyDefs.filter(_.dataType == PropType.COMMENTS).foreach { p =>
      newResource.properties.get(p.name).foreach { value =>
        val oldComments = oldResourceOpt.flatMap(_.properties.get(p.name)).map(_.asInstanceOf[Seq[Comment]]).getOrElse(Nil)
        value.asInstanceOf[Seq[Comment]]
          .filterNot(c => oldComments.exists(old => old.title == c.title && old.text == c.text))
          .foreach(c => createComment(newResource.identifier, p.name, c.copy(contentType = contentType)))
      }
    }
  }
}
