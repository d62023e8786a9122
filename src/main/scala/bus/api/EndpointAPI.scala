/*
 * Declares what the back end calls on an endpoint adapter. The adapter is given an Endpoint
 * through setEndpoint, as the example and the test fixture do before any other call. It then
 * checks the connection and project, describes work item types, and reads and writes resources.
 * Writing is split into writeResource and writeAfterResourceCreationOrUpdate, and the tx methods
 * frame writes in a transaction.
 */
package bus.api

import bus.models.{Endpoint, PropertyDef, Resource, ResourceType}
import bus.run.ResourceTypeR

/**
 * What the back end calls on an endpoint adapter.
 */
trait EndpointAPI {
  def endpointType: String

  def setEndpoint(endpoint: Endpoint): Unit
  def getEndpoint: Endpoint

  def checkEndpointConnection(): Boolean
  def checkProject(projectName: String): Boolean

  def resourceTypeHeaders: Seq[ResourceType]
  def resourceTypeDetail(resourceTypeName: String): Seq[PropertyDef]

  /**
   * The tests pass a resource's updatedAtEndpoint as incrementFrom to get only items changed after
   * it.
   */
  def queryResources(resourceTypeRun: ResourceTypeR, query: String, incrementFrom: Long,
                     alreadyLoaded: Map[String, Resource] = Map()): List[Resource]
  /**
   * direction chooses which property definitions are loaded. The refined implementation accepts
   * only "OUT" and "IN".
   */
  def loadResource(resourceTypeR: ResourceTypeR, identifier: String, direction: String): Option[Resource]
  def writeResource(newResource: Resource, oldResourceOpt: Option[Resource]): Resource
  /**
   * identifiersNormToEndMap maps norm resource ids to endpoint identifiers, so that links to
   * resources written in the same run can be resolved.
   */
  def writeAfterResourceCreationOrUpdate(newResource: Resource, oldResourceOpt: Option[Resource],
                                         identifiersNormToEndMap: Map[String, String]): Resource

  def txStart(): Unit
  def txCommit(): Unit
  def txRollback(): Unit

  def readOwnHyperlink(resource: Resource): String
  def writeOtherHyperlinks(resource: Resource): Unit
}
