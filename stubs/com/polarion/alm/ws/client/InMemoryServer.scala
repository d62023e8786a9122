// Stand-in for a Polarion server (not the real one): one in-memory server per URL, set up from the
// settings file polarion-stub.conf. Attachment bodies are served over HTTP on a free loopback port.
package com.polarion.alm.ws.client

import java.net.{InetAddress, InetSocketAddress}
import java.util.Base64

import com.polarion.alm.ws.client.types.tracker.WorkItem
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import com.typesafe.config.{Config, ConfigFactory}

import scala.collection.JavaConverters._
import scala.collection.mutable

class InMemoryServer {
  val settings: Config = InMemoryServer.settings

  // work items by uri, and attachment bodies by the key in their url
  @volatile var items = Map[String, WorkItem]()
  @volatile var files = Map[String, Array[Byte]]()
  var lastNumber = 0

  def password(user: String): Option[String] =
    if (settings.hasPath(s"users.$user")) Some(settings.getString(s"users.$user.password")) else None

  def denied(user: String): Seq[String] =
    if (settings.hasPath(s"users.$user.denied")) settings.getStringList(s"users.$user.denied").asScala else Nil

  def project(id: String): Option[Config] =
    if (id != null && settings.hasPath(s"projects.$id")) Some(settings.getConfig(s"projects.$id")) else None

  def item(uri: String): WorkItem = items.getOrElse(uri, throw new IllegalArgumentException(s"Unknown work item $uri."))

  private lazy val http = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/attachments/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        val credentials = Option(exchange.getRequestHeaders.getFirst("Authorization")).filter(_.startsWith("Basic "))
          .map(auth => new String(Base64.getDecoder.decode(auth.substring(6)), "UTF-8").split(":", 2))
        val body = files.get(exchange.getRequestURI.getPath.stripPrefix("/attachments/"))
        val status = credentials match {
          case Some(Array(user, pass)) if password(user).contains(pass) => if (body.isDefined) 200 else 404
          case _ =>
            exchange.getResponseHeaders.add("WWW-Authenticate", "Basic realm=\"polarion\"")
            401
        }
        val bytes = if (status == 200) body.get else Array[Byte]()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
        exchange.getResponseBody.write(bytes)
        exchange.close()
      }
    })
    // started from a daemon thread, so that its dispatcher thread does not keep the JVM alive
    val starter = new Thread(new Runnable { def run(): Unit = server.start() })
    starter.setDaemon(true)
    starter.start()
    starter.join()
    server
  }

  def attachmentUrl(key: String): String = s"http://${http.getAddress.getHostString}:${http.getAddress.getPort}/attachments/$key"
}

object InMemoryServer {
  private lazy val settings = ConfigFactory.parseResources("polarion-stub.conf")
  private val servers = mutable.Map[String, InMemoryServer]()

  def at(url: String): InMemoryServer = synchronized(servers.getOrElseUpdate(url, new InMemoryServer))
}

/**
 * The state of one client's session: the logged-in user and, within a transaction, the work items and
 * attachment bodies as they were at its start.
 */
class Session(val server: InMemoryServer) {
  var user: String = null
  var transaction: Option[(Map[String, WorkItem], Map[String, Array[Byte]])] = None

  def loggedInUser: String = {
    if (user == null) throw new IllegalStateException("Not logged in.")
    user
  }
}
