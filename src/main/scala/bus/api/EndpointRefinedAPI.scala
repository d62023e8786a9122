/*
 * Implements the resource-level reads and writes of EndpointAPI once, on top of an abstract work
 * item type TrackerWi and its conversions. Queries and loads fetch work items and turn each into a
 * Resource with toResource, using the run's out or in definitions. Writes go the other way through
 * toWi and writeWi, then reload the stored item so the resource picks up what the endpoint
 * assigned.
 */
package bus.api

import bus.models.{PropertyDef, Resource}
import bus.run.ResourceTypeR

/**
 * An EndpointAPI built from the endpoint's own work items: the generic jobs convert between
 * resources and TrackerWi.
 */
trait EndpointRefinedAPI extends EndpointAPI {
  type TrackerWi

  def wiUri(wi: TrackerWi): String
  def queryWi(query: String = "", incrementFrom: Long = 0L, alreadyLoaded: Map[String, TrackerWi] = Map())(implicit resourceTypeR: ResourceTypeR): List[TrackerWi]
  def loadWi(identifier: String)(implicit resourceTypeR: ResourceTypeR, propertyDefs: Seq[PropertyDef]): Option[TrackerWi]
  def writeWi(wi: TrackerWi, oldWi: Option[TrackerWi]): TrackerWi
  def toResource(wi: TrackerWi)(implicit resourceTypeR: ResourceTypeR, propertyDefs: Seq[PropertyDef]): Resource
  def toWi(resource: Resource)(implicit propertyDefs: Seq[PropertyDef]): TrackerWi
  def updateResourceByWi(resource: Resource, wi: TrackerWi): Resource

  def queryResources(resourceTypeRun: ResourceTypeR, query: String, incrementFrom: Long,
                     alreadyLoaded: Map[String, Resource] = Map()): List[Resource] =
    // Query results are always converted with the out definitions.
    queryWi(query, incrementFrom)(resourceTypeRun).map(toResource(_)(resourceTypeRun, resourceTypeRun.outPropertyDefs))

  def loadResource(resourceTypeR: ResourceTypeR, identifier: String, direction: String): Option[Resource] = {
    // Any other value throws IllegalArgumentException before anything is loaded. The tests expect
    // this for "BOTH".
    require(direction == "OUT" || direction == "IN", "direction must be OUT or IN")
    val propertyDefs = if (direction == "OUT") resourceTypeR.outPropertyDefs else resourceTypeR.inPropertyDefs
    loadWi(identifier)(resourceTypeR, propertyDefs).map(toResource(_)(resourceTypeR, propertyDefs))
  }

  def writeResource(newResource: Resource, oldResourceOpt: Option[Resource]): Resource = {
    val resourceTypeR = newResource.resourceTypeRun
    // With an old resource, its stored item is loaded by the old identifier with the in
    // definitions and handed to writeWi. Without one, or when nothing is found, writeWi gets None.
    val oldWi = oldResourceOpt.flatMap(old => loadWi(old.identifier)(resourceTypeR, resourceTypeR.inPropertyDefs))
    val written = writeWi(toWi(newResource)(resourceTypeR.inPropertyDefs), oldWi)
    // the stored work item holds what the endpoint gave it, such as its id
    updateResourceByWi(newResource, loadWi(wiUri(written))(resourceTypeR, resourceTypeR.inPropertyDefs).getOrElse(written))
  }
}
