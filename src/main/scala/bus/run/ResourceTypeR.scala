/*
 * Binds a resource type to an endpoint for one run. inPropertyDefs are used when writing into the
 * endpoint, and outPropertyDefs when reading from it.
 */
package bus.run

import bus.models.{Endpoint, PropertyDef, ResourceTypeRef}

case class ResourceTypeR(resourceTypeRef: ResourceTypeRef, endpoint: Endpoint,
                         inPropertyDefs: Seq[PropertyDef], outPropertyDefs: Seq[PropertyDef]) {
  def projectName: String = endpoint.projectName
  def outBoundPropNames: Seq[String] = outPropertyDefs.map(_.name)
}
