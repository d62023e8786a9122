/*
 * Tests the building blocks of the first adapter that the jobs rest on: the choice of custom
 * properties, query construction, numbering of embedded attachment urls, and rewriting of
 * attachment urls in texts. It also covers how the common link, comment and attachment helpers
 * match old against new, and the error raised for an unreachable url. Each instance works on a new
 * endpoint, so its server starts empty.
 */
package bus.endpoints

import java.time.Instant

import bus.api.AccessException
import bus.endpoints.PolarionFixture._
import bus.models.PropType.{ATTACHMENTS, TEXT}
import bus.models.{Attachment, Comment, Endpoint, Link, PropertyDef, Resource, ResourceType}
import bus.utils.Base64
import org.junit.Assert._
import org.junit.Test

/**
 * The rules that the jobs rest on.
 */
class PolarionRulesTest {
  val endpoint = PolarionFixture.endpoint()
  val adapter = PolarionFixture.adapter("", endpoint)

  @Test def customProperties(): Unit = {
    val resourceType = ResourceType(endpoint, "requirement", "Requirement", adapter.resourceTypeDetail("requirement"))
    // The expected order is the custom fields sorted by name, followed by assignee and categories.
    assertEquals(List("approved", "cost", "deadline", "effort", "notes", "ratio", "reviewedAt", "reviewer", "risk", "assignee", "categories"),
      PolarionStandardProperties.customProperties(resourceType))
  }

  @Test def queryConstruction(): Unit = {
    assertEquals("project.id:demo AND type:task", adapter.constructQuery("task"))
    // Fixing the zone to UTC makes the time in the query independent of the JVM default zone.
    adapter.setEndpoint(endpoint.copy(timeZone = "UTC"))
    // The lower bound is the given instant in UTC, formatted to the second with the half second
    // dropped and one second subtracted. The upper bound is fourteen nines, and the extra filter
    // is wrapped in parentheses and joined with AND.
    assertEquals("project.id:demo AND type:task AND (status:open OR status:closed) AND updated.1:[20261214095959 TO 99999999999999]",
      adapter.constructQuery("task", "status:open OR status:closed", Instant.parse("2026-12-14T10:00:00.500Z").toEpochMilli))
  }

  @Test def embeddedUrlNumbering(): Unit = {
    def attachment(identifier: String, fileName: String) = Attachment(identifier, fileName, null, null, null, null)
    // New embedded attachments are numbered after the highest numeric prefix among the existing
    // identifiers, here 10, so d.png and e.png get 11 and 12. The prefix x in x-b.png is not a
    // number and does not count.
    assertEquals(Map("d.png" -> "workitemimg:11-d.png", "e.png" -> "workitemimg:12-e.png"),
      adapter.loadEmbeddedUrls(Seq(attachment(null, "d.png"), attachment(null, "e.png")),
        Seq(attachment("3-a.png", "a.png"), attachment("x-b.png", "b.png"), attachment("10-c.png", "c.png"))))
  }

  @Test def attachmentUrlsInTexts(): Unit = {
    val resourceTypeR = requirementType(endpoint, out = Seq(PropertyDef("description", TEXT), PropertyDef("title"), PropertyDef("attachments", ATTACHMENTS)))
    val normalized = adapter.normalizeAttachmentUrls(Resource(resourceTypeR, properties = Map(
      "description" -> "<img src=\"workitemimg:1-a.png\">", "title" -> "workitemimg:1-a.png",
      "attachments" -> List(Attachment("1-a.png", "a.png", null, null, null, "workitemimg:1-a.png")))))
    // Only description is a TEXT property, so title keeps the url although it holds the same
    // string.
    assertEquals(List("<img src=\"attachment:a.png\">", "workitemimg:1-a.png"), List("description", "title").map(normalized.properties))
  }

  @Test def commonHelpersMatchOldAndNew(): Unit = {
    // The attachment helper downloads bodies over HTTP, which needs the Play application started.
    startPlay
    val resourceTypeR = requirementType(endpoint)
    // Creates four items; source then links to the other three.
    val List(source, b, c, d) = List("A", "B", "C", "D").map(title => adapter.writeResource(newRequirement(resourceTypeR, "title" -> title), None).identifier)
    // Each write runs the link, comment and attachment helpers against the given old resource,
    // then reloads source with the out definitions.
    def write(old: Option[Resource], properties: (String, Any)*): Resource = {
      val resource = Resource(resourceTypeR, properties = Map("uri" -> source) ++ properties)
      adapter.updateLinks(resource, old, Map("norm-d" -> d))
      adapter.updateComments(resource, old)
      adapter.updateAttachments(resource, old)
      adapter.loadResource(resourceTypeR, source, "OUT").get
    }
    def data(text: String) = Base64.encode(text.getBytes)
    val old = write(None,
      "links" -> List(Link(null, null, "relates_to", b), Link(null, null, "depends_on", c)),
      "comments" -> List(Comment(title = "T", text = "first")),
      "attachments" -> List(Attachment(null, "a.txt", "A", null, data("a"), null), Attachment(null, "b.txt", "B", null, data("b"), null)))
    // Compared with old: depends_on to c becomes relates_to to c, a link to d arrives by norm id,
    // one comment is added, a.txt gets new data, b.txt is dropped and c.txt is new.
    val now = write(Some(old),
      "links" -> List(Link(null, null, "relates_to", b), Link(null, null, "relates_to", c), Link("norm-d", null, "relates_to", null)),
      "comments" -> List(Comment(title = "T", text = "first"), Comment(title = "T", text = "second")),
      "attachments" -> List(Attachment(null, "a.txt", "A", null, data("new a"), null), Attachment(null, "c.txt", "C", null, data("c"), null)))

    // The link to b is kept, the depends_on link to c is removed and a relates_to link added, and
    // d is resolved through the map.
    assertEquals(Set(b, c, d).map(("relates_to", _)), now.properties("links").asInstanceOf[List[Link]].map(l => (l.role, l.identifier)).toSet)
    // The unchanged comment "first" is not created again, so only "second" is added.
    assertEquals(List("first", "second"), now.properties("comments").asInstanceOf[List[Comment]].map(_.text))
    // a.txt keeps its identifier 1-a.txt although its data changed. c.txt gets 3, so the number of
    // the deleted b.txt is not reused.
    assertEquals(List(("1-a.txt", "new a"), ("3-c.txt", "c")), now.properties("attachments").asInstanceOf[List[Attachment]]
      .map(a => (a.identifier, new String(Base64.decode(a.data)))))
  }

  @Test def loginAndAccessErrors(): Unit = {
    try {
      // A url that is not valid fails when a session is sought, and this comes out as
      // AccessException naming the project rather than as LoginException.
      PolarionFixture.adapter("", Endpoint("no url", "demo", "admin", "admin")).checkEndpointConnection()
      fail("an endpoint without a valid url can not be reached")
    } catch {
      case e: AccessException => assertEquals("Not possible to obtain a session, is the project demo down?", e.getMessage)
    }
  }
}
