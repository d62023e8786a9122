// Stand-in for Polarion's web-service client (not the real one): the projects of the server.
package com.polarion.alm.ws.client.projects

import com.polarion.alm.ws.client.Session
import com.polarion.alm.ws.client.types.projects.Project

class ProjectWebService(session: Session) {
  def getProject(id: String): Project = {
    session.loggedInUser
    session.server.project(id) match {
      case Some(p) => new Project(id, p.getString("name"))
      case None => new Project(id, null, unresolvable = true)
    }
  }
}
