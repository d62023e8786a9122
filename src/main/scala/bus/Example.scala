/*
 * Runs one adapter end to end against an endpoint given on the command line, using a default for
 * each missing argument. It starts a Play application first and stops it in the finally block, so
 * the application stops even when a step throws. Control goes from the connection and project
 * checks, through the work item types and the requirement's property definitions, to creating a
 * resource. It then runs the second adapter's attachment and comment jobs and the after-creation
 * step, and finally queries open items, printing each one's properties sorted by name.
 */
package bus

import bus.api.EndpointAPI
import bus.endpoints.{PolarionWsAdapter, PolarionWsAdapter2}
import bus.models.{Attachment, Comment, Endpoint, Resource, ResourceTypeRef}
import bus.run.ResourceTypeR
import bus.utils.Base64
import play.api.Play
import play.api.inject.guice.GuiceApplicationBuilder

/**
 * Drives an adapter as the back end does: checks the connection and the project, lists the work item
 * types, creates a requirement with a comment and an attachment, and queries it back.
 *
 * Arguments: [1|2, the adapter] [url] [project] [user] [password]
 */
object Example {

  def main(args: Array[String]): Unit = {
    // args.lift gives None past the end of the array. For example, running with only "2" keeps the
    // default url, the project demo, and admin as user and password.
    def arg(i: Int, default: String) = args.lift(i).getOrElse(default)
    // attachment downloads need a started Play application
    val app = new GuiceApplicationBuilder().build()
    Play.start(app)
    try {
      // Any first argument other than "2", including none, picks the first adapter.
      val adapter: EndpointAPI = if (arg(0, "1") == "2") new PolarionWsAdapter2 else new PolarionWsAdapter
      val endpoint = Endpoint(arg(1, "http://localhost:8080"), arg(2, "demo"), arg(3, "admin"), arg(4, "admin"))
      adapter.setEndpoint(endpoint)
      println(s"${adapter.endpointType}: connection ${adapter.checkEndpointConnection()}, " +
        s"project ${endpoint.projectName} ${adapter.checkProject(endpoint.projectName)}")
      adapter.resourceTypeHeaders.foreach(t => println(s"work item type ${t.name}: ${t.label}"))

      val names = Set("uri", "id", "projectName", "type", "title", "status", "description", "effort", "comments", "attachments")
      // Keeps only the definitions of the properties filled in below, so the requirement's other
      // fields play no part in the write.
      val propertyDefs = adapter.resourceTypeDetail("requirement").filter(p => names(p.name))
      // The same filtered list serves as both the in and the out definitions of this run type.
      val resourceTypeR = ResourceTypeR(ResourceTypeRef("requirement"), endpoint, propertyDefs, propertyDefs)
      val resource = Resource(resourceTypeR, properties = Map("uri" -> null, "id" -> null,
        "projectName" -> endpoint.projectName, "type" -> "requirement", "title" -> "Login page", "status" -> "open",
        "description" -> "<p>Users log in with a password.</p>", "effort" -> BigDecimal(3),
        "comments" -> List(Comment(title = "Review", text = "Looks complete.")),
        "attachments" -> List(Attachment(null, "notes.txt", "Notes", null, Base64.encode("first draft".getBytes("UTF-8")), null))))

      // No old resource is passed, so this is a creation, and the result is what the later steps
      // work on.
      val created = adapter.writeResource(resource, None)
      // Only the second adapter has its attachment and comment jobs called here. They get None as
      // the old resource, so every attachment and comment counts as new.
      adapter match {
        case adapter2: PolarionWsAdapter2 =>
          adapter2.updateAttachments(created, None)
          adapter2.updateComments(created, None)
        case _ =>
      }
      adapter.writeAfterResourceCreationOrUpdate(created, None, Map())

      // incrementFrom is 0 and the filter is status:open.
      adapter.queryResources(resourceTypeR, "status:open", 0).foreach { r =>
        println(s"work item ${r.ownHyperlink}")
        r.properties.toSeq.sortBy(_._1).foreach { case (name, value) => println(s"  $name = $value") }
      }
    } finally {
      Play.stop(app)
    }
  }
}
