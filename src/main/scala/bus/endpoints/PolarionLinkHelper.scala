/*
 * Adds and removes work item links through the tracker web service, passing each link's role as an
 * enum option; every addition is sent before any removal.
 */
package bus.endpoints

import bus.models.{Link, Resource}
import bus.helpers.LinkCommonHelper
import com.polarion.alm.ws.client.types.tracker.EnumOptionId

trait PolarionLinkHelper extends LinkCommonHelper with PolarionServices {
  def updateLinksEndpoint(resource: Resource,
                          added: Iterable[Link],
                          removed: Iterable[Link]): Unit = {
    added.foreach {
      link =>
        trackerWS.addLinkedItem(resource.identifier, link.identifier, new EnumOptionId(link.role))
    }
    removed.foreach {
      link =>
        trackerWS.removeLinkedItem(resource.identifier, link.identifier, new EnumOptionId(link.role))
    }

  }
}
