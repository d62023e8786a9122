/*
 * Pushes one work item's attachment changes to the tracker web service and builds embedded-image
 * URLs for the newly added files. Additions, updates and deletions are sent in that order, with
 * added and updated data decoded from Base64 first. The URLs returned are numbered above the
 * highest numeric prefix found among existing attachment identifiers.
 */
package bus.endpoints

import bus.helpers.AttachmentCommonHelper
import bus.models.Attachment
import bus.utils.Base64

trait PolarionAttachmentHelper extends AttachmentCommonHelper with PolarionServices {

  def loadEmbeddedUrls(added: Iterable[Attachment],
                       existing: Iterable[Attachment]): Map[String, String] = {
    val Pattern = "(\\d*)-.*".r
    // Example: existing identifiers "3-a.png" and "7-b.png" give a maximum of 7, so nextId is 8;
    // with no matching identifiers it is 1.
    val nextId = existing.map(_.identifier).flatMap {
      case Pattern(id) => Some(id.toInt)
      case _ => None
    }.fold(0)(math.max) + 1
    added.zipWithIndex.map { case (attachment, index) =>
      // The map is keyed by file name, so two added files with the same name keep only the later
      // entry.
      attachment.fileName -> s"workitemimg:${nextId + index}-${attachment.fileName}"
    }.toMap
  }

  def updateAttachments(identifier: String,
                        added: Seq[Attachment],
                        updated: Iterable[Attachment],
                        deleted: Iterable[Attachment],
                        existing: Iterable[Attachment]): Map[String, String] = {
    added.foreach { attachment =>
      trackerWS.createAttachment(identifier,
                                 attachment.fileName,
                                 attachment.title,
                                 Base64.decode(attachment.data))
    }
    updated.foreach { attachment =>
      trackerWS.updateAttachment(identifier,
                                 attachment.identifier,
                                 attachment.fileName,
                                 attachment.title,
                                 Base64.decode(attachment.data))
    }
    deleted.foreach { attachment =>
      trackerWS.deleteAttachment(identifier, attachment.identifier)
    }

    loadEmbeddedUrls(added, existing)
  }
}
