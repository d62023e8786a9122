package bus.endpoints

import bus.api.{ AccessException, LoginException }
import bus.models.Endpoint
import com.polarion.alm.ws.client.WebServiceFactory
import com.polarion.alm.ws.client.projects.ProjectWebService
import com.polarion.alm.ws.client.security.SecurityWebService
import com.polarion.alm.ws.client.session.SessionWebService
import com.polarion.alm.ws.client.tracker.TrackerWebService
import com.polarion.alm.ws.client.types.projects.Project

trait PolarionServices {

  /**
   * Both values are lazy so that url, an abstract member, is read only on first use, after the
   * implementing class is set up. One factory and one session are kept per instance.
   */
  lazy val session = factory.getSessionService
  lazy val factory = {
    // url should have no trailing slash, or the path gets a double slash.
    val webServiceUrl = s"${url}/polarion/ws/services/"
    new WebServiceFactory(webServiceUrl)
  }

  def url: String
  def getEndpoint: Endpoint
  def projectName: String

  /**
   * Logs in (if necessary) and returns a SessionWebService for the endpoint.
   *
   * @return SessionWebService the session webservice for the endpoint
   */
  def sessionService: SessionWebService = {
    try {
      // Logs in only when there is no subject yet, so later calls reuse the session.
      if (!session.hasSubject) {
        try {
          session.logIn(getEndpoint.username, getEndpoint.password)
        } catch {
          case e: Exception => throw new LoginException("Login failed.")
        }
      }
      session
    } catch {
      // This case must stay before the general one, or a failed login would be reported as an
      // AccessException instead of a LoginException.
      case e: LoginException => throw new LoginException("Login failed.")
      case e: Exception => throw new AccessException(s"Not possible to obtain a session, is the project ${projectName} down?")
    }
  }

  /**
   * Obtains a tracker webservice.
   *
   * @return TrackerWebService the tracker webservice
   */
  def trackerWS: TrackerWebService = {
    // Called only so a login happens first; its result is discarded.
    sessionService
    factory.getTrackerService
  }

  /**
   * Obtains a project webservice.
   *
   * @return ProjectWebService the project webservice
   */
  def projectWS: ProjectWebService = {
    sessionService
    factory.getProjectService
  }

  /**
   * Obtains a security webservice.
   *
   * @return SecurityWebService the security webservice
   */
  def securityWS: SecurityWebService = {
    sessionService
    factory.getSecurityService
  }

  /**
   * Obtains a specific project of the endpoint.
   *
   * @param projectName Name of the project
   * @return Project the project
   */
  def getProject(projectName: String): Project = {
    sessionService
    projectWS.getProject(projectName)
  }

  /**
   * This method tests if the connection can be made to Polarion, that is,
   * if the end points are correct and the service is up.
   *
   * @return true if it is possible to login and get a session,
   *         false if the session has no subject.
   */
  def checkEndpointConnection(): Boolean = {
    // A failed login throws rather than returning false.
    sessionService.hasSubject
  }

  /**
   * This method tests if a given project can be obtained.
   *
   * @param projectName Name of the project
   * @return true if it is possible to work with the project,
   *         false otherwise.
   */
  def checkProject(projectName: String): Boolean = {

    val p = getProject(projectName)

    // Errors while fetching the project propagate as exceptions; false means only an unresolvable
    // project.
    if (p.isUnresolvable) {
      false
    } else {
      true
    }
  }

}
