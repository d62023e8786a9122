/*
 * Maps Polarion work items to generic Resource values and back, using the tracker web service
 * supplied by the mixed-in traits. Reading runs from queryResources or loadResource into
 * wiToResource, which reads each property by its PropType, with reflection for standard getters.
 * Writing happens in two calls that must run in order. writeResource first builds a WorkItem
 * through resourceToWi and updateWiByResource, then creates or updates it.
 * writeAfterResourceCreationOrUpdate then applies attachments, comments, links and multi-value
 * fields to the stored item by its URI. The endpoint set through setEndpoint supplies the project
 * name, URL and credentials for all of this.
 */
package bus.endpoints

import java.util.concurrent.TimeUnit
import java.util.{Calendar, Date, TimeZone}

import bus.api.EndpointAPI
import bus.models.{Attachment, Comment, Endpoint, Link, PropType, PropertyDef, Resource}
import bus.run.ResourceTypeR
import bus.utils.Base64
import com.polarion.alm.ws.client.types.tracker
import com.polarion.alm.ws.client.types.tracker.{Category, Custom, EnumOptionId, LinkedWorkItem, PriorityOptionId, TimePoint, WorkItem}
import play.api.libs.json.JsNull

import scala.collection.mutable

/**
 * Service access such as trackerWS, and helpers such as constructQuery, normalizeAttachmentUrls
 * and the hyperlink readers, come from the mixed-in traits rather than this class.
 */
class PolarionWsAdapter extends EndpointAPI
  with PolarionServices
  with PolarionTransaction
  with PolarionCommonFunctions
  with PolarionMetadata
  with PolarionHyperlinks
  with PolarionCommentHelper
  with PolarionAttachmentHelper
  with PolarionLinkHelper
{

  /**
   * Binds the abstract tracker work item type of the mixed-in traits to the web service WorkItem.
   */
  override type TrackerWi = WorkItem
  /**
   * Stays null until setEndpoint is called, so projectName, url and attachmentBody must not run
   * before that, since each dereferences it.
   */
  private var endpoint: Endpoint = null
  val endpointType: String = "PolarionWsAdapter"

  def setEndpoint(endpoint: Endpoint): Unit = {
    this.endpoint = endpoint
  }
  def getEndpoint: Endpoint = endpoint

  def projectName: String = endpoint.projectName

  def url: String = endpoint.url

  import com.polarion.alm.ws.client.types.Text
  import com.polarion.alm.ws.client.types.projects.{Project, User}
  import play.api.Logger

  import scala.concurrent.Await
  import scala.concurrent.duration.Duration
  import scala.util.matching.Regex

  /**
    * Queries work items by using the given query
    * and loads the data into the returned resources.
    */
  def queryResources(resourceTypeRun: ResourceTypeR, query: String, incrementFrom: Long,
                     alreadyLoaded: Map[String, Resource] = Map()): List[Resource] = {
    // The resource type name doubles as the Polarion work item type in the query.
    val wiType = resourceTypeRun.resourceTypeRef.resourceTypeName
    val queryString = constructQuery(wiType, query, incrementFrom)

    // pre-fetch all work item uris
    val queryRes = trackerWS.queryWorkItemUris(queryString, "updated")
    // A null query answer is treated as no matches, not as an error.
    val allWiUris = if (queryRes == null) Nil else queryRes.toList
    // These base fields are always requested because the conversion needs them, e.g. "updated" for
    // updatedAtEndpoint and "module" for the document name.
    val wiQueryFields: Array[String] = Array("id", "type", "updated", "project.id", "module"
    ) ++ resourceTypeRun.outBoundPropNames.
      filter(f => f != "uri" && f != "documentName" && f != "documentSpace"). // these are not real ws fields
      map {
      // ws fields are different and need mapping
      case "projectName" => "project.name"
      // A standard property name passes through unchanged, and any other name, e.g. "risk",
      // becomes "customFields.risk".
      case "links" => "linkedWorkItems"
      case x =>
        if (PolarionStandardProperties.standardPropertyList.exists(p => p.name == x)) {
          x
        } else {
          "customFields." + x
        }
    }

    val resources = allWiUris map {
      uri =>
        // A URI already in alreadyLoaded reuses that Resource and skips the per-item web service
        // call.
        alreadyLoaded.get(uri) match {
          case Some(resource) =>
            resource
          case None =>
            val resWorkItem = trackerWS.getWorkItemByUriWithFields(uri, wiQueryFields)
            // One unreadable item throws and aborts the whole query, not just that item.
            if (resWorkItem.isUnresolvable) {
              throw new RuntimeException(s"Can not update unresolvable work item ${resWorkItem.getUri}. Maybe the configured user has no read access in the project ${resourceTypeRun.projectName}.")
            }
            wiToResource(resourceTypeRun, resWorkItem, resourceTypeRun.outPropertyDefs)
        }
    }

    val normalizedResources = resources.map(normalizeAttachmentUrls)

    // The comparison is strict, so items updated exactly at incrementFrom are dropped, including
    // reused ones from alreadyLoaded.
    normalizedResources.filter(_.updatedAtEndpoint > incrementFrom)
  }

  def loadResource(resourceTypeR: ResourceTypeR, identifier: String, direction: String): Option[Resource] = {
    // A direction other than OUT or IN fails with IllegalArgumentException before any service
    // call.
    require(direction == "OUT" || direction == "IN", "direction must be OUT or IN")
    val propertyDefs = if (direction == "OUT") resourceTypeR.outPropertyDefs else resourceTypeR.inPropertyDefs
    val workItem = getWorkItemByUri(identifier)
    // wiToResource either returns a Resource or throws, so this yields Some whenever the load
    // succeeds.
    Option(wiToResource(resourceTypeR, workItem, propertyDefs))
  }

  def writeResource(newResource: Resource, oldResourceOpt: Option[Resource]): Resource = {
    // write only basic properties, establish attachments, comments and links later
    val updateRichText = true
    val wi = resourceToWi(newResource, updateRichText)
    // A missing URI after mapping marks the resource as new, so it is created instead of updated.
    val newItem = wi.getUri == null
    if (newItem) {
      val uri = create(wi)
      Logger.info(s"workItem was created: $uri")
      // copy the new uri and id of the stored item into the resource properties
      updateResourceByWi(newResource, getWorkItemByUri(uri))
    } else {
      update(wi)
      Logger.info(s"workItem was updated: ${wi.getUri}")
      // On update the resource is returned unchanged, since its uri and id are already known.
      newResource
    }
  }

  /**
   * Must run after writeResource, because every call below addresses the stored item through
   * newResource.identifier.
   */
  def writeAfterResourceCreationOrUpdate(newResource: Resource, oldResourceOpt: Option[Resource], identifiersNormToEndMap: Map[String, String]): Resource = {
    updateAttachments(newResource, oldResourceOpt)
    updateComments(newResource, oldResourceOpt)
    updateLinks(newResource, oldResourceOpt, identifiersNormToEndMap)

    // multi value fields are set directly on the stored work item
    lazy val currentWI = getWorkItemByUri(newResource.identifier)

    def setValue(p: PropertyDef): Unit = {
      try {
        p.dataType match {
          case PropType.CATEGORIES =>
            newResource.properties.get(p.name) match {
              case Some(x) =>
                // Syncing is a diff. With incoming [a, b] and existing [b, c], a is added and c
                // removed, and unchanged ids cause no calls.
                val incomingIds = x.asInstanceOf[Seq[String]].toList

                // changes have to be made directly
                val existingIds: List[String] = if (currentWI != null && currentWI.getCategories != null) currentWI.getCategories.map(_.getId).toList else Nil

                val categoriesToAdd = incomingIds.diff(existingIds)
                categoriesToAdd.foreach {
                  id => trackerWS.addCategory(newResource.identifier, id)
                }

                val categoriesToRemove = existingIds.diff(incomingIds)
                categoriesToRemove.foreach {
                  id => trackerWS.removeCategory(newResource.identifier, id)
                }

              case None => // ignore
            }
          case PropType.ARRAY_OF_STRINGS =>
            newResource.properties.get(p.name) match {
              case Some(x) =>
                // changes have to be made directly
                p.name match {
                  case "assignee" =>
                    val incomingUserIds = x.asInstanceOf[Seq[String]]

                    val existingUserIds: Seq[String] = if (currentWI != null && currentWI.getAssignee != null) currentWI.getAssignee.map(_.getId).toSeq else Seq()

                    // The same add/remove diff as for categories, applied one user at a time
                    // through the service.
                    val usersToAdd: Seq[String] = incomingUserIds.diff(existingUserIds)
                    usersToAdd.foreach {
                      userId => trackerWS.addAssignee(newResource.identifier, userId)
                    }

                    val usersToRemove = existingUserIds.diff(incomingUserIds)
                    usersToRemove.foreach {
                      userId => trackerWS.removeAssignee(newResource.identifier, userId)
                    }
                  case name =>
                    // any other list of strings is a custom field of enum option ids
                    val wi = new WorkItem
                    wi.setUri(newResource.identifier)
                    val c = new Custom
                    c.setKey(name)
                    // Each string is wrapped as an enum option id, so the values must be valid
                    // option ids of that custom field.
                    c.setValue(x.asInstanceOf[Seq[String]].map(new EnumOptionId(_)).toArray)
                    wi.setCustomFields(Array(c))
                    update(wi)
                }
              case None =>
            }

          case PropType.ARRAY_OF_USERS =>
            // only the assignees are changed here
            newResource.properties.get(p.name) match {
              // A user list under any other name falls to the ignore branch and is never written.
              case Some(x) if p.name == "assignee" =>
                // changes have to be made directly
                val incomingUserIds = x.asInstanceOf[Seq[String]]

                val existingUserIds = if (currentWI != null && currentWI.getAssignee != null) currentWI.getAssignee.map(_.getId).toSeq else Seq()
                val usersToAdd = incomingUserIds.diff(existingUserIds)
                usersToAdd.foreach {
                  userId => trackerWS.addAssignee(newResource.identifier, userId)
                }
                val usersToRemove = existingUserIds.diff(incomingUserIds)
                usersToRemove.foreach {
                  userId => trackerWS.removeAssignee(newResource.identifier, userId)
                }
              case _ => // ignore
            }
          case x =>
            Logger.error(s"unmatched property $x")
        }
      } catch {
        case e: Exception =>
          // The original exception is rethrown with the property name put in front of its message.
          throw new Exception(s"setValue failed on property: ${p.name} - ${e.getMessage}")
      }
    }

    // Only the three multi-value types are handled here, because updateWiByResource skips them on
    // the basic write.
    newResource.resourceTypeRun.inPropertyDefs.filter(p => List(PropType.ARRAY_OF_USERS, PropType.ARRAY_OF_STRINGS, PropType.CATEGORIES).contains(p.dataType)).foreach {
      p =>
        setValue(p)
    }

    // write hyper links for other directions
    writeOtherHyperlinks(newResource)
    // The returned copy gets its own hyperlink from the stored item, which forces currentWI if no
    // setValue read it.
    newResource.copy(ownHyperlink = readOwnPolarionHyperlink(newResource.resourceTypeRun, currentWI))
  }

  def getWorkItemByUri(uri: String): WorkItem = {
    trackerWS.getWorkItemByUri(uri)
  }

  def create(wi: WorkItem): String = {
    // Any id carried over from the resource is cleared before the item is sent for creation.
    wi.setId(null)
    trackerWS.createWorkItem(wi)
  }

  def update(wi: WorkItem): Unit = {
    trackerWS.updateWorkItem(wi)
  }

  trait PolarionCollWithId {
    def getId: String
  }

  /**
   * Scala runtime reflection is used to call WorkItem getters and setters by property name.
   */
  val ru = scala.reflect.runtime.universe
  /**
   * Mirror from this class's class loader, used to reflect individual work item instances.
   */
  val m = ru.runtimeMirror(getClass.getClassLoader)

  /**
   * Builds a Resource from the given property definitions. A failing property becomes JsNull, but
   * an unresolvable item throws.
   */
  def wiToResource(resourceTypeR: ResourceTypeR, workItem: WorkItem, propertyDefs: Seq[PropertyDef]): Resource = {
    if (workItem.isUnresolvable) {
      throw new RuntimeException(s"Work item ${workItem.getUri} is unresolvable. Maybe the configured user has no read access in this project.")
    }

    // use reflection to get properties of workitem by name
    val im = m.reflect(workItem)

    def propertyValue(p: PropertyDef): Any = {

      // Custom properties are looked up by key in the custom field array, where missing means
      // null. Standard ones call the getter built from the name, e.g. "status" gives getStatus. A
      // name without such a getter throws and ends as JsNull.
      def propValue: Any = {
        if (PolarionStandardProperties.isCustomProperty(p.name)) {
          val customFields = workItem.getCustomFields
          if (customFields == null)
            null
          else {
            val customFieldList = customFields.toList
            customFieldList.find(_.getKey == p.name) match {
              case None => null
              case Some(c) => c.getValue
            }
          }
        } else {
          val methodName = s"get${p.name.capitalize}"
          val mm = ru.typeOf[WorkItem].decl(ru.TermName(methodName)).asMethod
          im.reflectMethod(mm)()
        }
      }

      // Treats a missing module URI as an empty string, so the regexes below find no match and
      // yield null.
      def moduleName(in: String): String = if (in == null) "" else in

      try {
        p.dataType match {
          case PropType.STRING =>
            p.name match {
              case "documentName" =>
                // Takes the trailing word characters of the module URI. For a URI ending in
                // "Space#Doc" this gives "Doc".
                new Regex("\\w+$").findFirstIn(moduleName(workItem.getModuleURI)) match {
                  case Some(docName) => docName
                  case None => null
                }
              case "documentSpace" =>
                // For the same ending "Space#Doc", the match is "Space#Doc" and the part before
                // '#' gives "Space".
                new Regex("\\w+#\\w+$").findFirstIn(moduleName(workItem.getModuleURI)) match {
                  case Some(spaceAndDocName) => spaceAndDocName.split("#").head
                  case None => null
                }
              case _ =>
                propValue match {
                  case v: String => v
                  // A user-valued standard field is reduced to the user id.
                  case v: User => v.getId // read the user id
                  case null => null
                  case _ => throw new RuntimeException(s"Failed to read property $p.")
                }
            }

          case PropType.TEXT =>
            propValue match {
              // Non-breaking space characters are written out as the &nbsp; entity, so they
              // survive as HTML.
              case v: Text => v.getContent.replaceAllLiterally("\u00a0", "&nbsp;") // replace non breaking space chars
              case _ => null
            }

          case PropType.NUMBER =>
            propValue match {
              // Every numeric form becomes a Scala BigDecimal. Float and double use their decimal
              // string form, and priority uses its option id, where a non-numeric id throws and
              // ends as JsNull.
              case v: java.math.BigDecimal => BigDecimal(v)
              case v: Float => BigDecimal.decimal(v)
              case v: Double => BigDecimal.decimal(v)
              case v: Integer => BigDecimal(v)
              case v: PriorityOptionId => BigDecimal(v.getId)
              case _ => null
            }

          case PropType.TIME =>
            propValue match {
              // Calendar values become epoch milliseconds.
              case v: Calendar => v.getTimeInMillis
              case _ => null
            }

          case PropType.DATE =>
            propValue match {
              case v: Date =>
                // The Date's instant is set on a UTC calendar and shifted by that calendar's
                // ZONE_OFFSET before milliseconds are taken.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val offset = calendar.get(Calendar.ZONE_OFFSET) // zone offset of the UTC calendar
                calendar.setTime(v)
                calendar.add(Calendar.MILLISECOND, offset)
                calendar.getTimeInMillis
              case _ => null
            }

          case PropType.TIME_POINT =>
            propValue match {
              case v: TimePoint => v.getId
              case _ => null
            }

          case PropType.ENUM =>
            propValue match {
              case v: EnumOptionId => v.getId
              case _ => null
              // can happen if an enum has no value
            }

          case PropType.BOOLEAN =>
            propValue match {
              // Booleans are passed on as "true" or "false" strings, matching the String cast on
              // the write side.
              case v: Boolean => v.toString
              case _ => null
            }

          case PropType.CATEGORIES =>
            // Categories are read from the item directly, not through propValue, and null becomes
            // an empty list.
            val categories: Array[Category] = workItem.getCategories match {
              case c: Array[Category] => c
              case null => Array()
            }
            categories.map(_.getId).toList

          case PropType.ARRAY_OF_STRINGS =>
            propValue match {
              case list: Array[EnumOptionId] => list.map(_.getId).toSeq
              case _ => Seq()
            }

          case PropType.ARRAY_OF_USERS =>
            // an empty list comes as null
            if ("assignee" == p.name)
              // Assignees use the dedicated getter, and other user lists use propValue. Both turn
              // null into an empty list of ids.
              Option(workItem.getAssignee).getOrElse(Array[User]()).map(_.getId).toList
            else
              Option(propValue.asInstanceOf[Array[User]]).getOrElse(Array[User]()).map(_.getId).toList

          case PropType.PROJECT_NAME =>
            resourceTypeR.projectName

          case PropType.LINKS =>
            val linkedWorkItems: Array[LinkedWorkItem] = workItem.getLinkedWorkItems match {
              case l: Array[LinkedWorkItem] => l
              case null => Array()
            }
            // Only the role id and the target work item URI are kept, and the first two Link
            // fields are left null.
            linkedWorkItems.map(link => Link(null, null, link.getRole.getId, link.getWorkItemURI)).toList

          case PropType.COMMENTS =>
            val comments: Array[tracker.Comment] = workItem.getComments match {
              case c: Array[tracker.Comment] => c
              case null => Array()
            }
            comments.map {
              pc =>
                Comment(
                  title = pc.getTitle,
                  text = Option(pc.getText).map(_.getContent).orNull,
                  id = pc.getId,
                  parentCommentId = Option(pc.getParentCommentURI).map(parent => "(\\d+)$".r.findFirstIn(parent) match {
                    case Some(v) => v.toString
                    case None => null
                  }).orNull
                )
            }.toList

          case PropType.ATTACHMENTS =>
            try {
              val attachments: Array[tracker.Attachment] = workItem.getAttachments match {
                case a: Array[tracker.Attachment] => a
                case null => Array()
              }
              attachments.map {
                a =>
                  // Each attachment's content is downloaded with attachmentBody and stored
                  // Base64-encoded, and its url becomes "workitemimg:" plus the attachment id.
                  Attachment(a.getId, a.getFileName, a.getTitle, a.getAuthor.getId, Base64.encode(attachmentBody(a)),
                    url = s"workitemimg:${a.getId}")
              }.toList
            } catch {
              // Any failure is wrapped and rethrown, so the outer handler turns the whole
              // attachment list into JsNull.
              case e: Exception => throw new Exception(e)
            }

          case PropType.LINK_ROLE =>

          case x =>
            Logger.error(s" dataType $x is not known.")
            // Unknown types read as JsNull rather than null.
            JsNull
        }
      } catch {
        // A failing property is logged and reads as JsNull, so the rest of the resource still loads.
        case e: Exception =>
          Logger.error(s"error at ${p.name}", e)
          JsNull
      }

    }

    // linkRole is never read as a property. Each remaining definition gives one name-to-value
    // entry.
    val props = propertyDefs.filter(_.name != "linkRole").map(p => p.name -> propertyValue(p)).toMap

    // updatedAtEndpoint comes from the item's updated time, which is what queryResources filters
    // on.
    Resource(resourceTypeR, properties = props, changeOrigResourceTypeRun = resourceTypeR,
      ownHyperlink = readOwnPolarionHyperlink(resourceTypeR, workItem),
      updatedAtEndpoint = workItem.getUpdated.getTimeInMillis)
  }

  /**
   * Fetches the attachment URL with the endpoint's user and password as basic auth. It folds the
   * streamed chunks into one buffer and blocks up to 120 seconds, so a slow download throws a
   * timeout from Await.result.
   */
  def attachmentBody(attachment: tracker.Attachment): Array[Byte] = {
    import play.api.Play.current
    import play.api.libs.iteratee._
    import play.api.libs.ws._
    import scala.concurrent.ExecutionContext.Implicits.global

    val call = WS.url(attachment.getUrl).withAuth(endpoint.username, endpoint.password, WSAuthScheme.BASIC).getStream().flatMap {
      case (_, body) =>
        // collect the streamed bytes
        body |>>>
          Iteratee.fold(mutable.ArrayBuffer[Byte]()) { (result, bytes) =>
            result ++= bytes
          }
    } map {
      _.toArray
    }
    Await.result(call, Duration(120, TimeUnit.SECONDS))
  }

  /**
   * Starts from an empty WorkItem, so only properties present in the resource are set on it.
   */
  def resourceToWi(resource: Resource, updateRichText: Boolean): WorkItem = {
    val workItem: WorkItem = new WorkItem
    updateWiByResource(workItem, resource, updateRichText)
  }

  /**
   * Sets one field per inbound property definition. Multi-value, link, comment and attachment
   * types are left for writeAfterResourceCreationOrUpdate.
   */
  def updateWiByResource(workItem: WorkItem, resource: Resource, updateRichText: Boolean): WorkItem = {
    // use reflection to set properties of domain object workitem by name
    val im: ru.InstanceMirror = m.reflect(workItem)

    // Custom fields are merged by key, replacing an existing value or adding a new entry. Standard
    // fields go through the reflected setter, e.g. "title" gives setTitle, and null values are
    // cleared on the server instead.
    def setWorkItemField(field: String, value: Any) {
      if (PolarionStandardProperties.isCustomProperty(field)) {
        // update or add custom field
        var customFields = workItem.getCustomFields
        if (customFields == null) {
          customFields = Array.empty
        }
        val map = mutable.Map[String, Custom]()
        map ++= customFields.map(c => (c.getKey, c)).toMap
        customFields.find(p => p.getKey == field) match {
          case None => // add new field
            val c: Custom = new Custom
            c.setKey(field)
            c.setValue(value)
            map ++= Map((field, c))
          case Some(c) => // modify old
            c.setValue(value)
        }
        // update custom fields
        val newCustomFields = map.values.toArray
        workItem.setCustomFields(newCustomFields)
      } else {
        // standard field
        if (value == null) {
          setPropertyToNull(workItem, field)
        } else {
          val methodName = s"set${field.capitalize}"
          val mm = ru.typeOf[WorkItem].decl(ru.TermName(methodName)).asMethod
          im.reflectMethod(mm)(value)
        }
      }
    }

    // Builds a Calendar in the JVM default time zone from epoch milliseconds.
    def cal(millis: Long) = {
      val c = Calendar.getInstance()
      c.setTimeInMillis(millis)
      c
    }

    // Lazy, so the custom field type list is fetched only when a non-priority NUMBER property
    // needs its type.
    lazy val customFields = trackerWS.getDefinedCustomFieldTypes(projectName, resource.resourceTypeRun.resourceTypeRef.resourceTypeName)

    lazy val currentWI = if (resource.identifier == null) null else getWorkItemByUri(resource.identifier)

    val resourceTypeRun = resource.resourceTypeRun

    def setValue(p: PropertyDef) {
      try {
        p.dataType match {
          case PropType.STRING =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                p.name match {
                  // These fields are read-only here. A value for them is logged and skipped.
                  case "documentName" => Logger.error("Writing to property: documentName is not supported.")
                  case "documentSpace" => Logger.error("Writing to property: documentSpace is not supported.")
                  case "outlineNumber" => Logger.error("Writing to property: outlineNumber is not supported.")
                  case "author" => Logger.error("Writing to property: author is not supported.")
                  case _ => setWorkItemField(p.name, v.asInstanceOf[String])
                }
              case None => // ignore
            }

          case PropType.TEXT =>
            resource.properties.get(p.name) match {
              case Some(text) =>
                // With updateRichText false, TEXT properties are left untouched, even when null.
                if (updateRichText) {
                  if (text == null)
                    setPropertyToNull(workItem, p.name)
                  else
                    setWorkItemField(p.name, new Text("text/html", text.asInstanceOf[String], false))
                }
              case None => // ignore
            }

          case PropType.NUMBER =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(num: BigDecimal) =>
                // The target type picks the conversion. With "int", 3.7 is truncated to 3, and a
                // custom field that is not defined throws.
                val fieldType =
                  if (p.name == "priority") "PriorityOptionId"
                  else customFields.find(_.getId == p.name).map(_.getType().getLocalPart).getOrElse(
                    throw new RuntimeException(s"Custom field ${p.name} not found.")
                  )
                setWorkItemField(p.name, fieldType match {
                  case "int" => num.intValue()
                  case "float" => num.floatValue()
                  case "Currency" => num.bigDecimal
                  case "PriorityOptionId" => new PriorityOptionId(num.toString)
                  case _ =>
                    throw new RuntimeException(s"Cant update ${p.name} ($fieldType) as number.")
                })
              case None => // ignore
            }

          case PropType.TIME =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                if (v == null)
                  setPropertyToNull(workItem, p.name)
                else
                  // TIME values are epoch milliseconds turned into a Calendar.
                  setWorkItemField(p.name, cal(v.asInstanceOf[Long]))
              case None => // ignore
            }

          case PropType.DATE =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                // A null or zero timestamp clears the field instead of writing a date.
                if( v != null && v != 0) // no write of 01.01.1970
                  setWorkItemField(p.name, new java.util.Date(v.asInstanceOf[Long]))
                else
                  setPropertyToNull(workItem, p.name)
              case None => // ignore
            }

          case PropType.TIME_POINT =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                if (v == null)
                  setPropertyToNull(workItem, p.name)
                else {
                  val value = new TimePoint()
                  value.setId(v.asInstanceOf[String])
                  setWorkItemField(p.name, value)
                }
              case None => None
            }

          case PropType.ENUM =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                if (v == null)
                  setPropertyToNull(workItem, p.name)
                else {
                  val value = new EnumOptionId(v.asInstanceOf[String])
                  setWorkItemField(p.name, value)
                }
              case None => None
            }

          case PropType.BOOLEAN =>
            resource.properties.get(p.name) match {
              // The value is cast to String, the same form wiToResource produces for booleans.
              case Some(v) => setWorkItemField(p.name, v.asInstanceOf[String])
              case None => // ignore
            }

          case PropType.PRIORITY_ENUM =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                if (v == null)
                  setPropertyToNull(workItem, p.name)
                else {
                  val value = new PriorityOptionId(v.asInstanceOf[String])
                  setWorkItemField(p.name, value)
                }
              case None => // ignore
            }

          case PropType.PROJECT_NAME =>
            if (resource.properties.contains("projectName")) {
              // A null project name falls back to the run's project name. The property is only
              // used when its key is present.
              val projectName = resource.properties.get("projectName").get.asInstanceOf[String] match {
                case s: String => s
                case null => resourceTypeRun.projectName
              }
              val project: Project = getProject(projectName)
              workItem.setProject(project)
            }

          // Nothing is set for these types in this method.
          case PropType.LINK_ROLE | PropType.LINKS | PropType.COMMENTS | PropType.ATTACHMENTS |
               PropType.ARRAY_OF_USERS | PropType.ARRAY_OF_STRINGS | PropType.CATEGORIES =>
          // set after create / update call

          case x => Logger.error(s"unmatched property $x")
        }
      } catch {
        case e: Exception =>
          throw new Exception(s"setValue failed on property: ${p.name} - ${e.getMessage}")
      }
    }

    // Only inbound definitions are written, in their given order, and the first failing one stops
    // the mapping.
    resourceTypeRun.inPropertyDefs.foreach { p =>
      setValue(p)
    }
    workItem
  }

  /**
   * For an item without a URI, i.e. one not yet created, this does nothing, and the field simply
   * stays unset.
   */
  def setPropertyToNull(wi: WorkItem, propertyName: String): Unit = {
    if (wi.getUri != null) {
      trackerWS.setFieldsNull(wi.getUri, Array[String](propertyName))
    }
  }

  /**
   * Only existing "uri" and "id" entries are replaced with the stored values. A resource lacking
   * those keys does not gain them, and the other properties are kept as they are.
   */
  def updateResourceByWi(resource: Resource, workItem: WorkItem): Resource = {
    val updatedProperties = resource.properties.map {
      case t if t._1 == "uri" =>
        "uri" -> workItem.getUri
      case t if t._1 == "id" =>
        "id" -> workItem.getId
      case (name, v) =>
        name -> v
    }
    Resource(resource.resourceTypeRun, resource.normResourceId, properties = updatedProperties, resource.changeOrigResourceTypeRun)
  }
}
