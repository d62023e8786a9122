/*
 * Gives any class that supplies sessionService start, commit and rollback calls for a Polarion
 * session transaction.
 */
package bus.endpoints

import com.polarion.alm.ws.client.session.SessionWebService

trait PolarionTransaction {

  def sessionService: SessionWebService

  def txStart(): Unit = sessionService.beginTransaction()
  // endTransaction's flag selects rollback
  def txCommit(): Unit = sessionService.endTransaction(false)
  def txRollback(): Unit = sessionService.endTransaction(true)

}
