/*
 * Runs each adapter job against both adapters through JUnit's Parameterized runner, with kind
 * selecting the adapter. Every test instance gets a new endpoint url and so an in-memory server
 * with no work items, which is why the first item created in a test is demo-1. Each test writes
 * through the adapter and then reads back through loadResource or the service to check what was
 * stored.
 */
package bus.endpoints

import bus.api.LoginException
import bus.endpoints.PolarionFixture._
import bus.models.PropType.{ENUM, NUMBER, PRIORITY_ENUM}
import bus.models.{Attachment, Comment, Link, PropertyDef, Resource}
import bus.utils.Base64
import com.polarion.alm.ws.client.types.tracker.{Custom, EnumOptionId, WorkItem}
import org.junit.Assert._
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.Parameterized
import org.junit.runners.Parameterized.Parameters
import play.api.libs.json.JsNull

/**
 * One test a job, for each adapter.
 */
@RunWith(classOf[Parameterized])
class PolarionAdaptersTest(kind: String) {
  // Forces the fixture's lazy val, so Play starts only once per JVM however many instances are
  // built.
  startPlay
  val endpoint = PolarionFixture.endpoint()
  val adapter = PolarionFixture.adapter(kind, endpoint)
  val resourceTypeR = requirementType(endpoint)

  /**
   * Creates with no old resource. The fixture's null uri and id and its project and type are
   * overridden by the given pairs.
   */
  def create(properties: (String, Any)*): Resource = adapter.writeResource(newRequirement(resourceTypeR, properties: _*), None)

  /**
   * Loads with the out definitions; .get fails the test when the item is missing.
   */
  def read(uri: String): Resource = adapter.loadResource(resourceTypeR, uri, "OUT").get

  @Test def connect(): Unit = {
    assertTrue(adapter.checkEndpointConnection())
    assertTrue(adapter.checkProject("demo"))
    assertFalse(adapter.checkProject("unknown"))
    try {
      // A second adapter on the same url but with a wrong password must throw LoginException from
      // the connection check.
      PolarionFixture.adapter(kind, endpoint.copy(password = "wrong")).checkEndpointConnection()
      fail("a wrong password must not log in")
    } catch {
      case _: LoginException =>
    }
  }

  @Test def listWorkItemTypes(): Unit =
    // The lists are compared as they are, so the order of the types matters.
    assertEquals(List("requirement" -> "Requirement", "task" -> "Task"), adapter.resourceTypeHeaders.map(t => t.name -> t.label).toList)

  @Test def describeWorkItemType(): Unit = {
    // Described as jane, whose rights differ from admin's: severity must not be modifiable for
    // her.
    val details = PolarionFixture.adapter(kind, PolarionFixture.endpoint("jane", "secret")).resourceTypeDetail("requirement")
    val byName = details.map(p => p.name -> p).toMap
    // The labels must already come back sorted.
    assertEquals(details.map(_.label).sorted, details.map(_.label))
    assertEquals(("Effort", NUMBER), (byName("effort").label, byName("effort").dataType))
    assertEquals(List("low", "high"), byName("risk").enumValueDefs.map(_.id).toList)
    assertEquals(List("true", "false"), byName("approved").enumValueDefs.map(_.id).toList)
    assertEquals(List("ui", "backend"), byName("categories").enumValueDefs.map(_.id).toList)
    assertEquals(List("relates_to", "depends_on"), byName("links").enumValueDefs.map(_.id).toList)
    assertEquals(List("open", "inprogress", "closed"), byName("status").enumValueDefs.map(_.id).toList)
    assertTrue(byName("status").canModify)
    assertFalse("denied to jane", byName("severity").canModify)
    assertFalse("read only", byName("created").canModify)
  }

  @Test def createAndUpdate(): Unit = {
    val created = create("title" -> "Login", "status" -> "open", "severity" -> "major", "effort" -> BigDecimal(5), "deadline" -> 86400000L)
    // The first item on a fresh server gets the id demo-1.
    assertEquals("demo-1", created.properties("id"))
    val loaded = read(created.identifier)
    assertEquals(List("Login", "open", "major", BigDecimal(5), 86400000L), List("title", "status", "severity", "effort", "deadline").map(loaded.properties))

    // Setting severity to null clears it, while status, left unchanged, keeps its value.
    adapter.writeResource(created.copy(properties = created.properties ++ Map("title" -> "Logout", "severity" -> null)), Some(loaded))
    val updated = read(created.identifier)
    assertEquals(List("Logout", "open", null), List("title", "status", "severity").map(updated.properties))
  }

  @Test def writeAfterCreationOrUpdate(): Unit = {
    val target = create("title" -> "Target")
    val created = create("title" -> "Source")
    // Fills every kind of after-creation value at once: an attachment, a comment, a link given
    // only by norm id, categories, user and string lists, and an external hyperlink.
    val resource = created.copy(otherHyperlinks = List("http://example.com/spec"), properties = created.properties ++ Map(
      "attachments" -> List(Attachment(null, "a.txt", "A", null, Base64.encode("abc".getBytes), null)),
      "comments" -> List(Comment(title = "Review", text = "ok")),
      "links" -> List(Link("norm-target", null, "relates_to", null)),
      "categories" -> List("ui"),
      "assignee" -> List("jane"), "platforms" -> List("linux", "mac"), "reviewers" -> List("admin")))
    // Maps the link's norm id to the target's uri, so the stored link points at the target.
    val identifiersNormToEndMap = Map("norm-target" -> target.identifier)
    // Only the second adapter has the helper jobs run before the after-creation step. Either way,
    // the loaded result below must be the same.
    adapter match {
      case adapter2: PolarionWsAdapter2 =>
        adapter2.updateAttachments(resource, None)
        adapter2.updateComments(resource, None)
        adapter2.updateLinks(resource, None, identifiersNormToEndMap)
      case _ =>
    }
    val written = adapter.writeAfterResourceCreationOrUpdate(resource, None, identifiersNormToEndMap)
    // created is the second item on this server, hence demo-2 in its hyperlink.
    assertEquals(s"${endpoint.url}/polarion/#/project/demo/workitem?id=demo-2", written.ownHyperlink)

    val loaded = read(created.identifier)
    // The stored attachment's identifier is its number and file name joined by a dash.
    assertEquals(List(("1-a.txt", "a.txt", "abc")), loaded.properties("attachments").asInstanceOf[List[Attachment]]
      .map(a => (a.identifier, a.fileName, new String(Base64.decode(a.data)))))
    assertEquals(List(("Review", "ok")), loaded.properties("comments").asInstanceOf[List[Comment]].map(c => (c.title, c.text)))
    assertEquals(List(Link(null, null, "relates_to", target.identifier)), loaded.properties("links"))
    assertEquals(List("ui"), loaded.properties("categories"))
    assertEquals(List(List("jane"), List("linux", "mac")), List("assignee", "platforms").map(loaded.properties))
    // Reads the hyperlinks straight from trackerWS to check that otherHyperlinks were written.
    assertEquals(List("http://example.com/spec"), adapter.trackerWS.getWorkItemByUri(created.identifier).getHyperlinks.map(_.getUri).toList)

    // values gone from the new resource are removed
    adapter.writeAfterResourceCreationOrUpdate(loaded.copy(properties = loaded.properties ++ Map("categories" -> List("backend"), "assignee" -> Nil)), Some(loaded), Map())
    val rewritten = read(created.identifier)
    // An empty list clears assignee, and categories are replaced rather than merged.
    assertEquals(List(List("backend"), Nil), List("categories", "assignee").map(rewritten.properties))
  }

  @Test def query(): Unit = {
    // Builds a work item directly on the service, so the query must read a custom field, a module
    // uri and an attachment that the adapter did not write.
    val wi = new WorkItem
    wi.setProject(adapter.getProject("demo"))
    wi.setType(new EnumOptionId("requirement"))
    wi.setStatus(new EnumOptionId("open"))
    // The module uri default/Specs#Login comes back as documentSpace Specs and documentName Login.
    wi.setModuleURI("default/Specs#Login")
    val effort = new Custom
    effort.setKey("effort")
    // The custom value 8 is read back as BigDecimal(8) under effort.
    effort.setValue(8)
    wi.setCustomFields(Array(effort))
    val uri = adapter.trackerWS.createWorkItem(wi)
    adapter.trackerWS.createAttachment(uri, "a.txt", "A", "abc".getBytes)
    // A closed item that the status:open query must leave out.
    create("title" -> "Closed", "status" -> "closed")

    val found = adapter.queryResources(resourceTypeR, "status:open", 0)
    assertEquals(List(List(uri, BigDecimal(8), "Login", "Specs")), found.map(r => List("uri", "effort", "documentName", "documentSpace").map(r.properties)))
    assertEquals(List("abc"), found.head.properties("attachments").asInstanceOf[List[Attachment]].map(a => new String(Base64.decode(a.data))))

    // Sleeps a few milliseconds so the next item is updated after found.head's updatedAtEndpoint.
    // The incremental query from that time must then return only the later item.
    Thread.sleep(5)
    val later = create("title" -> "Later", "status" -> "open")
    assertEquals(List(later.identifier), adapter.queryResources(resourceTypeR, "status:open", found.head.updatedAtEndpoint).map(_.identifier))
  }

  @Test def load(): Unit = {
    val created = create("title" -> "Login", "status" -> "open")
    val directed = requirementType(endpoint, in = Seq(PropertyDef("status", ENUM)), out = Seq(PropertyDef("title")))
    // With split definitions, OUT returns only title and IN returns only status.
    assertEquals(Map("title" -> "Login"), adapter.loadResource(directed, created.identifier, "OUT").get.properties)
    assertEquals(Map("status" -> "open"), adapter.loadResource(directed, created.identifier, "IN").get.properties)
    // a value that can not be read is marked, and the rest still loads
    val priority = requirementType(endpoint, in = Seq(PropertyDef("uri"), PropertyDef("priority", PRIORITY_ENUM)), out = Seq(PropertyDef("priority", NUMBER), PropertyDef("title")))
    // Writes priority as the value "high" through the in definitions, where it is a PRIORITY_ENUM.
    adapter.writeResource(Resource(priority, properties = Map("uri" -> created.identifier, "priority" -> "high")), Some(created))
    // Read through the out definitions as a NUMBER, "high" can not be converted, so it loads as
    // JsNull and title still loads.
    assertEquals(Map("priority" -> JsNull, "title" -> "Login"), adapter.loadResource(priority, created.identifier, "OUT").get.properties)
    try {
      // "BOTH" is neither direction, so the require in loadResource throws
      // IllegalArgumentException.
      adapter.loadResource(directed, created.identifier, "BOTH")
      fail("only OUT and IN are directions")
    } catch {
      case _: IllegalArgumentException =>
    }
  }

  @Test def transactions(): Unit = {
    val created = create("title" -> "Before")
    adapter.txStart()
    // The write inside the transaction must be undone by txRollback, leaving the title "Before".
    adapter.writeResource(created.copy(properties = created.properties + ("title" -> "Rolled back")), Some(created))
    adapter.txRollback()
    assertEquals("Before", read(created.identifier).properties("title"))
    adapter.txStart()
    adapter.writeResource(created.copy(properties = created.properties + ("title" -> "Committed")), Some(created))
    adapter.txCommit()
    assertEquals("Committed", read(created.identifier).properties("title"))
  }
}

/**
 * Supplies the kind parameter: "2" selects PolarionWsAdapter2, and any other value selects
 * PolarionWsAdapter. {0} appends the kind to each run's name.
 */
object PolarionAdaptersTest {
  @Parameters(name = "PolarionWsAdapter{0}")
  def adapters: java.util.Collection[Array[AnyRef]] = java.util.Arrays.asList(Array[AnyRef](""), Array[AnyRef]("2"))
}
