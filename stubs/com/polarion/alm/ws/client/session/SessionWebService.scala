// Stand-in for Polarion's web-service client (not the real one): log-in and transactions of a session.
package com.polarion.alm.ws.client.session

import com.polarion.alm.ws.client.Session

class SessionWebService(session: Session) {
  def hasSubject: Boolean = session.user != null

  def logIn(user: String, password: String): Unit = {
    if (!session.server.password(user).contains(password)) throw new IllegalArgumentException(s"Authentication of $user failed.")
    session.user = user
  }

  def beginTransaction(): Unit = {
    session.loggedInUser
    // Snapshots only work items and files; Polarion itself rolls transactions back on its server.
    session.transaction = Some((session.server.items, session.server.files))
  }

  def endTransaction(rollback: Boolean): Unit = {
    val (items, files) = session.transaction.getOrElse(throw new IllegalStateException("No transaction."))
    if (rollback) {
      session.server.items = items
      session.server.files = files
    }
    session.transaction = None
  }
}
