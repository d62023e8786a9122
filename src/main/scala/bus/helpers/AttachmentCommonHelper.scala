package bus.helpers

import bus.models.{Attachment, PropType, Resource}

trait AttachmentCommonHelper {

  def updateAttachments(identifier: String,
                        added: Seq[Attachment],
                        updated: Iterable[Attachment],
                        deleted: Iterable[Attachment],
                        existing: Iterable[Attachment]): Map[String, String]

  /**
   * Matches the attachments of each ATTACHMENTS property by file name with the old resource's. An
   * updated attachment is sent under the identifier of the old one.
   *
   * @return the maps of the endpoint, merged
   */
  def updateAttachments(newResource: Resource, oldResourceOpt: Option[Resource]): Map[String, String] = {
    newResource.resourceTypeRun.inPropertyDefs.filter(_.dataType == PropType.ATTACHMENTS).flatMap { p =>
      newResource.properties.get(p.name).map { value =>
        val attachments = value.asInstanceOf[Seq[Attachment]]
        val existing = oldResourceOpt.flatMap(_.properties.get(p.name)).map(_.asInstanceOf[Seq[Attachment]]).getOrElse(Nil)
        val existingByName = existing.map(a => a.fileName -> a).toMap
        val added = attachments.filterNot(a => existingByName.contains(a.fileName))
        val updated = attachments.flatMap { a =>
          existingByName.get(a.fileName).filter(old => old.data != a.data || old.title != a.title).map(old => a.copy(identifier = old.identifier))
        }
        val deleted = existing.filterNot(old => attachments.exists(_.fileName == old.fileName))
        updateAttachments(newResource.identifier, added, updated, deleted, existing)
      }
    }.flatten.toMap
  }

  /**
   * Replaces each attachment's url in the TEXT values of the resource by attachment:<fileName>.
   */
  def normalizeAttachmentUrls(resource: Resource): Resource = {
    val propertyDefs = resource.resourceTypeRun.outPropertyDefs
    val attachments = propertyDefs.filter(_.dataType == PropType.ATTACHMENTS).flatMap(p => resource.properties.get(p.name)).flatMap {
      case list: Seq[_] => list.collect { case a: Attachment => a }
      case _ => Nil
    }
    val textNames = propertyDefs.filter(_.dataType == PropType.TEXT).map(_.name).toSet
    resource.copy(properties = resource.properties.map {
      case (name, text: String) if textNames(name) =>
        name -> attachments.foldLeft(text)((t, a) => t.replace(a.url, s"attachment:${a.fileName}"))
      case other => other
    })
  }
}
