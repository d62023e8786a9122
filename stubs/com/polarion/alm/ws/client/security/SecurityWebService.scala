// Stand-in for Polarion's web-service client (not the real one): permissions of the logged-in user.
package com.polarion.alm.ws.client.security

import com.polarion.alm.ws.client.Session

class SecurityWebService(session: Session) {
  /** Every permission is held unless the settings deny it to the user. */
  def hasCurrentUserPermission(permission: String, projectId: String): Boolean =
    !session.server.denied(session.loggedInUser).contains(permission)
}
