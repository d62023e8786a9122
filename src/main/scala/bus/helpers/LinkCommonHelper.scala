package bus.helpers

import bus.models.{Link, PropType, Resource}

trait LinkCommonHelper {

  def updateLinksEndpoint(resource: Resource, added: Iterable[Link], removed: Iterable[Link]): Unit

  /**
   * Compares the links of each LINKS property by role and identifier with the old resource's. A link
   * to a resource written in the same run points at its endpoint identifier from
   * identifiersNormToEndMap.
   */
  def updateLinks(newResource: Resource, oldResourceOpt: Option[Resource], identifiersNormToEndMap: Map[String, String]): Unit = {
    newResource.resourceTypeRun.inPropertyDefs.filter(_.dataType == PropType.LINKS).foreach { p =>
      newResource.properties.get(p.name).foreach { value =>
        val links = value.asInstanceOf[Seq[Link]].map { link =>
          link.copy(identifier = identifiersNormToEndMap.getOrElse(link.normResourceId, link.identifier))
        }
        val oldLinks = oldResourceOpt.flatMap(_.properties.get(p.name)).map(_.asInstanceOf[Seq[Link]]).getOrElse(Nil)
        def same(l1: Link, l2: Link) = l1.role == l2.role && l1.identifier == l2.identifier
        updateLinksEndpoint(newResource,
          links.filterNot(link => oldLinks.exists(same(link, _))),
          oldLinks.filterNot(old => links.exists(same(old, _))))
      }
    }
  }
}
