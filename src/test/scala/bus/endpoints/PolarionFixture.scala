/*
 * Builds what the adapter tests share: an endpoint with a new url per call, an adapter set to an
 * endpoint, and a requirement run type with the standard properties plus a few custom ones. The
 * in-memory server is kept per url, so each endpoint call starts from an empty server, while
 * adapters made for the same endpoint share one server.
 */
package bus.endpoints

import java.util.concurrent.atomic.AtomicInteger

import bus.api.EndpointAPI
import bus.models.PropType.{ARRAY_OF_STRINGS, ARRAY_OF_USERS, DATE, ENUM, NUMBER}
import bus.models.{Endpoint, PropertyDef, Resource, ResourceTypeRef}
import bus.run.ResourceTypeR
import play.api.Play
import play.api.inject.guice.GuiceApplicationBuilder

/**
 * Adapters as the back end sets them up, each on a stand-in server of its own.
 */
object PolarionFixture {
  /**
   * Both adapters are used through this type, so the tests can call service and helper members
   * such as trackerWS, updateLinks or constructQuery on either.
   */
  type Adapter = EndpointAPI with PolarionServices with PolarionCommonFunctions
    with PolarionAttachmentHelper with PolarionCommentHelper with PolarionLinkHelper

  // attachment downloads need a started Play application
  lazy val startPlay: Unit = Play.start(new GuiceApplicationBuilder().build())

  /**
   * AtomicInteger keeps the url numbers distinct even when instances are built on several threads.
   */
  private val servers = new AtomicInteger

  def endpoint(user: String = "admin", password: String = "admin"): Endpoint =
    Endpoint(s"http://localhost/server-${servers.incrementAndGet}", "demo", user, password)

  def adapter(kind: String, endpoint: Endpoint): Adapter = {
    val adapter: Adapter = if (kind == "2") new PolarionWsAdapter2 else new PolarionWsAdapter
    adapter.setEndpoint(endpoint)
    adapter
  }

  val propertyDefs: Seq[PropertyDef] = PolarionStandardProperties.standardPropertyList ++
    Seq(PropertyDef("effort", NUMBER), PropertyDef("risk", ENUM), PropertyDef("deadline", DATE),
      PropertyDef("platforms", ARRAY_OF_STRINGS), PropertyDef("reviewers", ARRAY_OF_USERS))

  /**
   * By default, the same list serves as both the in and the out definitions.
   */
  def requirementType(endpoint: Endpoint, in: Seq[PropertyDef] = propertyDefs, out: Seq[PropertyDef] = propertyDefs) =
    ResourceTypeR(ResourceTypeRef("requirement"), endpoint, in, out)

  def newRequirement(resourceTypeR: ResourceTypeR, properties: (String, Any)*): Resource =
    // uri and id are null so that a write creates a new item; the given pairs override these
    // defaults.
    Resource(resourceTypeR, properties = Map("uri" -> null, "id" -> null, "projectName" -> "demo", "type" -> "requirement") ++ properties)
}
