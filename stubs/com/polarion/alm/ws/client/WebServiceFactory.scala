// Stand-in for Polarion's web-service client (not the real one): the factory hands out the services
// of one session with the in-memory server of its URL.
package com.polarion.alm.ws.client

import java.net.URL

import com.polarion.alm.ws.client.projects.ProjectWebService
import com.polarion.alm.ws.client.security.SecurityWebService
import com.polarion.alm.ws.client.session.SessionWebService
import com.polarion.alm.ws.client.tracker.TrackerWebService

class WebServiceFactory(webServiceUrl: String) {
  private val session = new Session(InMemoryServer.at(new URL(webServiceUrl).toString.stripSuffix("/polarion/ws/services/")))

  def getSessionService: SessionWebService = new SessionWebService(session)
  def getTrackerService: TrackerWebService = new TrackerWebService(session)
  def getProjectService: ProjectWebService = new ProjectWebService(session)
  def getSecurityService: SecurityWebService = new SecurityWebService(session)
}
