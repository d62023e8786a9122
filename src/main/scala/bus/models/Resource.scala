/*
 * Holds the data passed between the back end and the adapters: an Endpoint with its credentials,
 * the resource types, and a Resource whose properties map names to untyped values. The helpers
 * cast these values by data type, so links, comments and attachments are lists held under LINKS,
 * COMMENTS and ATTACHMENTS properties.
 */
package bus.models

import java.util.TimeZone

import bus.run.ResourceTypeR

case class Endpoint(url: String, projectName: String, username: String, password: String, timeZone: String = null) {
  /**
   * A null timeZone falls back to the JVM default zone id.
   */
  def timeZoneOrServerDefault: String = if (timeZone != null) timeZone else TimeZone.getDefault.getID
}

case class ResourceTypeRef(resourceTypeName: String)

case class ResourceType(endpoint: Endpoint, name: String, label: String, propertyDefs: Seq[PropertyDef] = Seq())

object ResourceType {
  def atEndpoint(endpoint: Endpoint, name: String, label: String): ResourceType = ResourceType(endpoint, name, label)
}

case class Resource(resourceTypeRun: ResourceTypeR,
                    normResourceId: String = null,
                    properties: Map[String, Any] = Map(),
                    changeOrigResourceTypeRun: ResourceTypeR = null,
                    ownHyperlink: String = null,
                    otherHyperlinks: List[String] = Nil,
                    updatedAtEndpoint: Long = 0L) {
  /**
   * The endpoint identifier is the uri property, which is null when that entry is absent or null,
   * as it is before creation.
   */
  def identifier: String = properties.getOrElse("uri", null).asInstanceOf[String]
}

case class Link(normResourceId: String, resourceTypeName: String, role: String, identifier: String)

case class Comment(id: String = null, title: String = null, text: String = null,
                   contentType: String = "text/plain", parentCommentId: String = null)

/**
 * data holds the content as Base64.
 */
case class Attachment(identifier: String, fileName: String, title: String, authorId: String, data: String, url: String)
