/*
 * Reads and writes web hyperlinks on tracker work items, fetching each item by using the resource
 * identifier as its URI. The item's own hyperlink is a web client URL built from the endpoint URL,
 * the project name and the work item id. Other hyperlinks are only ever added, never removed.
 */
package bus.endpoints

import bus.models.Resource

import com.polarion.alm.ws.client.tracker.TrackerWebService
import com.polarion.alm.ws.client.types.tracker.{EnumOptionId, WorkItem}
import bus.run.ResourceTypeR

trait PolarionHyperlinks {
  type TrackerWi = WorkItem

  def trackerWS: TrackerWebService
  def getWorkItemByUri(uri: String): WorkItem

  def readOwnHyperlink(resource: Resource): String = {
    readOwnPolarionHyperlink(resource.resourceTypeRun, getWorkItemByUri(resource.identifier))
  }

  def writeOtherHyperlinks(resource: Resource): Unit = {
    writeOtherPolarionHyperlinks(resource, getWorkItemByUri(resource.identifier))
  }

  def readOwnPolarionHyperlink(resourceTypeRun: ResourceTypeR, wi: TrackerWi): String = {
    s"${resourceTypeRun.endpoint.url}/polarion/#/project/${resourceTypeRun.endpoint.projectName}/workitem?id=${wi.getId}"
  }

  def writeOtherPolarionHyperlinks(resource: Resource, wi: TrackerWi) {
    val incoming = resource.otherHyperlinks
    // an item without hyperlinks comes with none (null)
    val existing = Option(wi.getHyperlinks).toList.flatten.map(_.getUri)

    val id = new EnumOptionId("ref_ext")
    // Only URLs not already on the item are added, each with the role "ref_ext".
    incoming.diff(existing).foreach(url => trackerWS.addHyperlink(wi.getUri, url, id))
  }
}
