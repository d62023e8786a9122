/*
 * Adapts bus resources to work items of a Polarion tracker web service, in both directions. On
 * reads, queryWi lists matching work item URIs and fetches each one with a chosen field list, and
 * toResource turns each work item into a Resource property map using reflective getter calls. On
 * writes, toWi or updateWiByResource fills a WorkItem from a resource's properties, and writeWi
 * creates or updates it. writeAfterResourceCreationOrUpdate then brings categories, assignees and
 * enum-list custom fields in line through separate service calls, because updateWiByResource skips
 * those types. The endpoint must be set with setEndpoint before url, projectName or attachment
 * downloads are used.
 */
package bus.endpoints

import java.util.{TimeZone, Calendar}

import bus.api.EndpointRefinedAPI
import bus.models.PropType._
import bus.models.{Endpoint, Link, PropertyDef, Resource}
import bus.run.ResourceTypeR
import bus.utils.Base64
import play.api.Logger
import com.polarion.alm.ws.client.types.Text
import com.polarion.alm.ws.client.types.projects.Project
import com.polarion.alm.ws.client.types.tracker.{Category, Custom, CustomFieldType, EnumOptionId, LinkedWorkItem, PriorityOptionId, TimePoint}
import play.api.libs.json.JsNull
import play.api.Play.current

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.matching.Regex

/**
 * The only state the class holds itself is the endpoint; the service client, query building,
 * hyperlink and project helpers come from the mixed-in traits.
 */
class PolarionWsAdapter2 extends EndpointRefinedAPI
  with PolarionServices with PolarionTransaction with PolarionCommonFunctions with PolarionMetadata  with PolarionHyperlinks
  with PolarionCommentHelper with PolarionAttachmentHelper with PolarionLinkHelper
{
  /**
   * Reflection in toResource and setWorkItemField looks up getX and setX declarations on this
   * type, so property names must match its accessor names.
   */
  override type TrackerWi = com.polarion.alm.ws.client.types.tracker.WorkItem

  /**
   * Null until setEndpoint is called; url, projectName and attachmentBody dereference it and would
   * throw a NullPointerException before that.
   */
  private var endpoint: Endpoint = null

  def setEndpoint(endpoint: Endpoint): Unit = {
    this.endpoint = endpoint
  }

  def getEndpoint: Endpoint = endpoint

  lazy val endpointType: String = "PolarionWsAdapter2"

  def url: String = endpoint.url

  def projectName: String = endpoint.projectName

  def wiUri(wi: TrackerWi): String =
    wi.getUri

  /**
   * Builds the query from the resource type name, the caller's query and incrementFrom, lists
   * matching URIs sorted by "updated", then fetches each work item with one more call per URI.
   * Only items updated strictly after incrementFrom are returned, so an item updated exactly at
   * that millisecond is dropped.
   */
  def queryWi(query: String = "", incrementFrom: Long = 0L, alreadyLoaded : Map[String,TrackerWi] = Map())(implicit resourceTypeR: ResourceTypeR): List[TrackerWi] = {
    val wiType: String = resourceTypeR.resourceTypeRef.resourceTypeName

    val queryString: String = constructQuery(wiType, query, incrementFrom)

    // Maps outbound property names to service field names. "uri", "documentName" and
    // "documentSpace" are left out because toResource gets them from the URI and module fields.
    // For example "projectName" becomes "project.name", "links" becomes "linkedWorkItems", a
    // standard name stays as is, and any other name "myField" becomes "customFields.myField".
    val wiQueryFields : Array[String] =
      Array(
        "id","type","updated","project.id", "module"
      ) ++ resourceTypeR.outBoundPropNames.filter(f => f != "uri" && f != "documentName" && f != "documentSpace").map{
        case "projectName" => "project.name"
        case "links" => "linkedWorkItems"
        case other => if (PolarionStandardProperties.standardPropertyList.exists(_.name == other)) other else s"customFields.$other"
      }

    // A null URI array from the service is treated as an empty result.
    Option(trackerWS.queryWorkItemUris(queryString, "updated")).getOrElse(Array()).toList.map { uri =>
      val resWorkItem = trackerWS.getWorkItemByUriWithFields(uri, wiQueryFields)
      // One unreadable item aborts the whole query, so no partial list is returned.
      if (resWorkItem.isUnresolvable) throw new RuntimeException(s"Can not update unresolvable work item ${resWorkItem.getUri}. Maybe the configured user has no read access in the project $projectName.")
      resWorkItem
    }.filter(_.getUpdated.getTimeInMillis > incrementFrom)

  }

    // A null result from the service becomes None.
    override def loadWi(identifier: String)(implicit resourceTypeR: ResourceTypeR, propertyDefs: Seq[PropertyDef]): Option[TrackerWi] =
    Option(trackerWS.getWorkItemByUri(identifier))

    // A null URI marks a new item. The URI returned by create is put on the same instance, which
    // is then returned, so updateResourceByWi can copy the server-assigned URI and id back into
    // the resource.
    override def writeWi(wi: TrackerWi, oldWi: Option[TrackerWi]): TrackerWi = {
      val isNewItem = wi.getUri == null
      if (isNewItem) {
        val uri = create(wi)
        Logger.info("workItem was created: " + uri)
        wi.setUri(uri)
      } else {
        update(wi)
        Logger.info("workItem was updated: " + wi.getUri)
      }
      wi
    }

    // Only replaces "uri" and "id" entries that are already in the property map; missing keys are
    // not added.
    def updateResourceByWi(resource: Resource, wi: TrackerWi): Resource = {
      resource.copy(properties = resource.properties.map{
        case ("uri", oldId) => "uri" -> wi.getUri
        case ("id", oldId) => "id" -> wi.getId
        case other => other
      })
    }

  /**
   * Runs after the work item exists on the server, so it can use the resource identifier as the
   * work item URI for the add and remove calls below.
   */
  override def writeAfterResourceCreationOrUpdate(newResource: Resource, oldResource: Option[Resource], identifiersNormToEndMap: Map[String, String] = Map()): Resource = {

    // Lazy, so the work item is fetched only when first needed and is then reused for every
    // property. Diffs therefore compare against the state before this method's own changes.
    lazy val currentWI: TrackerWi = getWorkItemByUri(newResource.identifier)

    // Syncs one multi-valued property by difference: with incoming [a, b] and existing [b, c], a
    // is added and c is removed. List diff counts duplicates, so incoming [a, a] against existing
    // [a] adds a once more.
    def setMultiValue(p: PropertyDef): Unit = {
      try {
        p.dataType match {
          case CATEGORIES =>
            // A missing key leaves categories untouched, while a present but empty list removes
            // every existing category.
            newResource.properties.get(p.name) match {
              case Some(x) =>
                val incomingIds = x.asInstanceOf[Seq[String]].toList
                val existingIds: List[String] =
                  if (currentWI != null && currentWI.getCategories != null) currentWI.getCategories.map(cat => cat.getId).toList else List()
                incomingIds.diff(existingIds).foreach { cat =>
                  trackerWS.addCategory(newResource.identifier, cat)
                }
                existingIds.diff(incomingIds).foreach { cat =>
                  trackerWS.removeCategory(newResource.identifier, cat)
                }
              case None => // nothing
            }
          case ARRAY_OF_STRINGS =>
            newResource.properties.get(p.name) match {
              case Some(x) =>
                p.name match {
                  case "assignee" =>
                    val incomingUserIds = x.asInstanceOf[Seq[String]]
                    val existingUserIds: Seq[String] =
                      if (currentWI != null && currentWI.getAssignee != null) currentWI.getAssignee.map(u=>u.getId).toSeq else Seq()
                    incomingUserIds.diff(existingUserIds).foreach { userId =>
                      trackerWS.addAssignee(newResource.identifier, userId)
                    }
                    existingUserIds.diff(incomingUserIds).foreach { userId =>
                      trackerWS.removeAssignee(newResource.identifier, userId)
                    }
                  // Enum-list custom fields are not diffed. A fresh work item carrying only the
                  // URI and this one custom field is sent, so the whole list is replaced.
                  case name =>
                    // any other list of strings is a custom field of enum option ids
                    val wi = new com.polarion.alm.ws.client.types.tracker.WorkItem()
                    wi.setUri(newResource.identifier)
                    val c = new Custom()
                    c.setKey(name)
                    c.setValue(x.asInstanceOf[Seq[String]].map(new EnumOptionId(_)).toArray)
                    wi.setCustomFields(Array(c))
                    update(wi)
                }
              case None => // nothing
            }
          case ARRAY_OF_USERS =>
            // only the assignees are changed here
            newResource.properties.get(p.name) match {
              // Only the "assignee" property is synced; other user lists and absent keys are
              // ignored.
              case Some(x) if p.name == "assignee" =>
                val incomingUserIds = x.asInstanceOf[Seq[String]]
                val existingUserIds: Seq[String] = {
                  if (currentWI != null && currentWI.getAssignee != null) currentWI.getAssignee.map(u=>u.getId) else Seq()
                }
                incomingUserIds.diff(existingUserIds).foreach { userId =>
                  trackerWS.addAssignee(newResource.identifier, userId)
                }
                existingUserIds.diff(incomingUserIds).foreach { userId =>
                  trackerWS.removeAssignee(newResource.identifier, userId)
                }
              case _ => // nothing
            }
          case _ =>
            Logger.error("unmatched property " + p.dataType)
        }
      } catch {
        // The first failure stops the remaining properties and is rethrown as a new Exception
        // whose message names the property.
        case e: Exception => throw new Exception("setValue failed on property: " + p.name + " - " + e.getMessage)
      }
    }

    // Only these three data types are handled here, in the order of inPropertyDefs.
    newResource.resourceTypeRun.inPropertyDefs
      .filter{p => List(ARRAY_OF_USERS, ARRAY_OF_STRINGS, CATEGORIES).contains(p.dataType)}
      .foreach(p => setMultiValue(p))

    writeOtherPolarionHyperlinks(newResource,currentWI)

    newResource.copy(
      ownHyperlink = readOwnPolarionHyperlink(newResource.resourceTypeRun,currentWI)
    )

  }
  /**
   * Returns whatever the service returns for the URI, possibly null, since callers check for null.
   */
  def getWorkItemByUri(uri: String): TrackerWi = {
    trackerWS.getWorkItemByUri(uri)
  }

  /**
   * Clears the id so the server assigns one, and returns the new work item's URI.
   */
  def create(wi: TrackerWi): String = {
    wi.setId(null)
    trackerWS.createWorkItem(wi)
  }

  def update(wi: TrackerWi): Unit = {
    trackerWS.updateWorkItem(wi)
  }

  trait PolarionCollWithId {
    def getId: String
  }

  /**
   * The runtime universe and the mirror below are shared by toResource and updateWiByResource for
   * reflective getter and setter calls.
   */
  val ru = scala.reflect.runtime.universe

  val m = ru.runtimeMirror(getClass.getClassLoader)

  /**
   * Produces one entry per property definition except "linkRole", converting each value by its
   * data type. A property that fails to convert is logged and stored as JsNull instead of failing
   * the whole resource. The last update time becomes updatedAtEndpoint.
   */
  def toResource(wi: TrackerWi)(implicit resourceTypeR: ResourceTypeR, propertyDefs: Seq[PropertyDef]): Resource = {

    // Custom properties are looked up by key in the work item's custom fields, giving null if
    // there are none or no key matches. Standard ones call the getter formed from the name, for
    // example "status" calls getStatus. A name with no declared getter makes asMethod throw, and
    // the catch below turns it into JsNull.
    def propValue(im: ru.InstanceMirror)(p : PropertyDef): Any = {
      if (PolarionStandardProperties.isCustomProperty(p.name)) {
        val customFields: Array[Custom] = wi.getCustomFields
        if (customFields == null) {
          null
        } else {
          val customFieldList: List[Custom] = customFields.toList
          customFieldList.find(c => c.getKey == p.name) match {
            case None => null
            case Some(c) => c.getValue
          }
        }
      } else {
        val methodName: String = "get" + p.name.capitalize
        val mm = ru.typeOf[TrackerWi].decl(ru.TermName(methodName)).asMethod
        im.reflectMethod(mm)()
      }
    }

    // The check runs before any property is read.
    if (wi.isUnresolvable) {
      throw new RuntimeException(s"Work item ${wi.getUri} is unresolvable. Maybe the configured user has no read access in this project.")
    } else {
      val im = m.reflect(wi)
      // A null module URI becomes "", so the regexes below find nothing and those properties
      // become null.
      def moduleName(in: String) = in match {
        case null => ""
        case other => other
      }

      Resource(
        resourceTypeRun = resourceTypeR,
        properties = propertyDefs.filter(p =>
          p.name != "linkRole"
        ).map { p =>
          p.name -> (
            try {
              p.dataType match {
                // documentName is the last run of word characters in the module URI, and
                // documentSpace is the word before the final "#". For a module URI ending
                // "x/Design#Specs" these give "Specs" and "Design". Since \w excludes "-", a URI
                // ending "My-Doc" gives just "Doc".
                case STRING if p.name == "documentName" =>
                  new Regex("\\w+$").findFirstIn(moduleName(wi.getModuleURI)).orNull
                case STRING if p.name == "documentSpace" =>
                  new Regex("\\w+#\\w+$").findFirstIn(moduleName(wi.getModuleURI)) match{
                    case Some(spaceAndDocName) => spaceAndDocName.split("#").head
                    case None => null
                  }
                // A user object is reduced to its id, and any other non-string type throws, which
                // ends as JsNull.
                case STRING =>
                  propValue( im )(p) match {
                    case e: String => e
                    case u: com.polarion.alm.ws.client.types.projects.User => u.getId
                    case null => null
                    case other => throw new RuntimeException(s"Failed to read property $p.")
                  }
                case TEXT =>
                  propValue( im )(p) match {
                    case text: Text => text.getContent.replaceAllLiterally("\u00A0", "&nbsp;") // non breaking space
                    case _ => null
                  }
                // All numeric forms become a Scala BigDecimal. A priority is parsed from its id
                // string, so a non-numeric id throws and ends as JsNull.
                case NUMBER =>
                  propValue( im )(p) match {
                    case e: java.math.BigDecimal => BigDecimal(e)
                    case e: Float => BigDecimal.decimal(e)
                    case e: Double => BigDecimal.decimal(e)
                    case e: Integer => BigDecimal(e)
                    case e: PriorityOptionId => BigDecimal(e.getId)
                    case _ => null
                  }
                case TIME =>
                  propValue( im )(p) match {
                    case x: Calendar => x.getTimeInMillis
                    case _ => null
                  }
                // The date is turned into epoch milliseconds through a calendar in the UTC zone.
                case DATE =>
                  propValue( im )(p) match {
                    case polarionDate: java.util.Date =>
                      val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                      val offset = calendar.get(Calendar.ZONE_OFFSET)
                      calendar.setTime(polarionDate)
                      calendar.add(Calendar.MILLISECOND, offset)
                      calendar.getTimeInMillis
                    case _ =>
                      null
                  }
                case TIME_POINT =>
                  propValue( im )(p) match {
                    case e: TimePoint => e.getId
                    case _ => null
                  }
                case ENUM =>
                  propValue( im )(p) match {
                    case e: EnumOptionId => e.getId
                    case _ => null
                  }
                // Categories come straight from the work item; null becomes an empty list.
                case CATEGORIES =>
                  Option(wi.getCategories()).getOrElse(Array[Category]()).map { c =>
                    c.getId
                  }.toList
                // Enum-list custom fields become their ids; anything else, including null, gives
                // an empty Seq rather than null.
                case ARRAY_OF_STRINGS =>
                  propValue( im )(p) match {
                    case ids: Array[EnumOptionId] => ids.map(_.getId).toSeq
                    case _ => Seq()
                  }
                // The assignee uses its dedicated getter; other user lists go through propValue,
                // and null in either case becomes an empty list.
                case ARRAY_OF_USERS =>
                  // an empty list comes as null
                  if (p.name == "assignee") {
                    Option(wi.getAssignee()).getOrElse(Array[com.polarion.alm.ws.client.types.projects.User]()).map { u =>
                        u.getId
                    }.toList
                  }
                  else {
                    Option(propValue( im )(p).asInstanceOf[Array[com.polarion.alm.ws.client.types.projects.User]]).getOrElse(Array[com.polarion.alm.ws.client.types.projects.User]()).map { u =>
                      u.getId
                    }.toList
                  }
                // Taken from the resource type, not from the work item.
                case PROJECT_NAME =>
                  resourceTypeR.projectName
                case LINK_ROLE =>
                case LINKS =>
                  // Each link keeps only the role id and the target URI; the first two Link fields
                  // are null.
                  Option(wi.getLinkedWorkItems).getOrElse(Array[LinkedWorkItem]()).map { pLink =>
                    Link(null, null, pLink.getRole.getId, pLink.getWorkItemURI)
                  }.toList
                // parentCommentId holds the trailing digits of the parent comment URI, for example
                // "c/12" gives "12"; a URI without trailing digits gives null.
                case COMMENTS =>
                  Option(wi.getComments).getOrElse(Array[com.polarion.alm.ws.client.types.tracker.Comment]()).map { pc =>
                    bus.models.Comment(
                      title = pc.getTitle,
                      text = Option(pc.getText).map(_.getContent).orNull,
                      id = pc.getId,
                      parentCommentId = Option(pc.getParentCommentURI).map(uri => "(\\d+)$".r.findFirstIn(uri).map(_.toString).orNull).orNull)
                  }.toList
                // Each attachment body is downloaded and Base64-encoded here, one blocking request
                // per attachment.
                case ATTACHMENTS =>
                  Option(wi.getAttachments).getOrElse(Array[com.polarion.alm.ws.client.types.tracker.Attachment]()).map { pa =>
                    bus.models.Attachment(identifier = pa.getId, fileName = pa.getFileName, title = pa.getTitle, authorId = pa.getAuthor.getId, data = Base64.encode(attachmentBody(pa)), url = s"workitemimg:${pa.getId}")
                  }.toList
                case other =>
                  Logger.error(" dataType " + p.dataType + " is not known.")
                  JsNull
              }
            } catch {
              // A failed property is logged and stays in the map as JsNull, like an unknown data
              // type, rather than being left out.
              case e: Exception =>
                Logger.error("error at " + p.name, e)
                JsNull
            }
          )
        }.toMap,
        changeOrigResourceTypeRun = resourceTypeR,
        ownHyperlink = readOwnPolarionHyperlink(resourceTypeR,wi),
        updatedAtEndpoint = wi.getUpdated.getTimeInMillis
      )

    }
  }

  /**
   * Streams the attachment URL with basic authentication from the endpoint's credentials and
   * collects the chunks into one array. It blocks for up to 120 seconds; a timeout throws, which
   * in toResource turns the attachments property into JsNull.
   */
  def attachmentBody(attachment: com.polarion.alm.ws.client.types.tracker.Attachment) : Array[Byte] = {
    val response: Future[Array[Byte]] = play.api.libs.ws.WS.url(attachment.getUrl)(current).withAuth(endpoint.username, endpoint.password, play.api.libs.ws.WSAuthScheme.BASIC).getStream().flatMap {
      case (responseHeaders, responseBody) => responseBody |>>> play.api.libs.iteratee.Iteratee.fold(scala.collection.mutable.ArrayBuffer[Byte]()) { (result, bytes) =>
        result ++= bytes
      }
    }.map(_.toArray)
    Await.result(response, 120.second)
  }

  /**
   * A new work item has no URI, so fields with null values are left unset instead of being cleared
   * on the server.
   */
  def toWi(resource: Resource)(implicit propertyDefs: Seq[PropertyDef]): TrackerWi = {
    val updateRichText = true
    val workItem = new com.polarion.alm.ws.client.types.tracker.WorkItem()

    updateWiByResource(workItem, resource, updateRichText)
  }

  /**
   * Writes each incoming property of the resource type into the given work item, skipping the
   * types handled by writeAfterResourceCreationOrUpdate. Custom field type definitions are fetched
   * lazily, only when a number property needs them, and only once per call.
   */
  def updateWiByResource(workItem: TrackerWi, resource: Resource, updateRichText: Boolean): TrackerWi = {
    lazy val customFields: Array[CustomFieldType] = trackerWS.getDefinedCustomFieldTypes(projectName, resource.resourceTypeRun.resourceTypeRef.resourceTypeName) // Returns custom fields meta data defined in given project and work item type
    lazy val currentWI = if (resource.identifier == null) null else getWorkItemByUri(resource.identifier)

    val resourceTypeRun = resource.resourceTypeRun
    // set basic props
    val im = m.reflect(workItem)

    // Custom values are merged into the work item's custom fields by key, replacing the value of
    // an existing entry, and a null value is stored as such rather than cleared. A standard field
    // with a value calls the setter formed from its name, and a null standard value clears the
    // field on the server.
    def setWorkItemField(field: String, value: Any) {
      if (PolarionStandardProperties.isCustomProperty(field)) {
        var customFields: Array[Custom] = workItem.getCustomFields
        if (customFields == null){
          customFields = new Array[Custom](0)
        }
        val map = scala.collection.mutable.Map[String, Custom]()
        map ++= customFields.map(c => c.getKey -> c).toMap
        customFields.find(_.getKey == field) match {
          case None =>
            val c = new Custom()
            c.setKey(field)
            c.setValue(value)
            map ++= Map(field -> c)
          case Some(c) =>
            c.setValue(value)
        }
        val newCustomFields = map.values.toArray
        workItem.setCustomFields(newCustomFields)
      } else if (value != null) {
        val methodName: String = "set" + field.capitalize
        val mm = ru.typeOf[TrackerWi].decl(ru.TermName(methodName)).asMethod
        im.reflectMethod(mm)(value)
      } else {
        // set property to null - only applicable for update
        setPropertyToNull(workItem, field)
      }
    }

    // Builds a calendar in the default time zone for the given epoch milliseconds.
    def cal(millis: Long) = {
      val c = Calendar.getInstance()
      c.setTimeInMillis(millis)
      c
    }

     // The first failing property stops the loop and is rethrown with the property name in the
     // message.
     resourceTypeRun.inPropertyDefs.foreach { p =>
      try {
        p.dataType match {
          case STRING =>
            resource.properties.get(p.name) match {
              case Some(v) =>
                // These names are logged as not writable and leave the work item unchanged.
                p.name match {
                  case "documentName" =>
                    Logger.error("Writing to property: documentName is not supported.")
                  case "documentSpace" =>
                    Logger.error("Writing to property: documentSpace is not supported.")
                  case "outlineNumber" =>
                    Logger.error("Writing to property: outlineNumber is not supported.")
                  case "author" =>
                    Logger.error("Writing to property: author is not supported.")
                  case _ =>
                    setWorkItemField(p.name, v.asInstanceOf[String])
                }
              case None =>
            }
          case TEXT =>
            resource.properties.get(p.name) match {
              case Some(text) =>
                // With updateRichText false, text properties are skipped entirely; toWi always
                // passes true.
                if (updateRichText) {
                  if (text == null) {
                    setPropertyToNull(workItem, p.name)
                  }
                  else {
                    setWorkItemField(p.name, new Text("text/html",text.asInstanceOf[String],false))
                  }
                }
              case None =>
            }
          case NUMBER =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(d: BigDecimal) =>
                // find type of number
                val result : Any = if(p.name == "priority"){ // priority is not looked up among the custom field types
                  "PriorityOptionId"
                } else {
                  // A number property with no matching custom field definition throws and aborts
                  // the write.
                  customFields.find(_.getId() == p.name) match {
                    case Some(cf)=> cf.getType.getLocalPart
                    case _ => throw new RuntimeException(s"Custom field ${p.name} not found.")
                  }
                }
                def evaluateResult(result : Any ) : Any = {
                  result match {
                    case "int"    => d.intValue()
                    case "float"  => d.floatValue()
                    case "Currency"  => d.bigDecimal
                    case "PriorityOptionId" => new PriorityOptionId(d.toString())
                    case other   => throw new RuntimeException(s"Cant update ${p.name} ($other) as number.")
                  }
                }
                setWorkItemField(p.name,evaluateResult(result))
              case None =>
            }
          case TIME =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(value) =>
                setWorkItemField(p.name, cal(value.asInstanceOf[Long]))
              case None =>
            }
          case DATE =>
            resource.properties.get(p.name) match {
              case Some(x) =>
                // Null or 0 both clear the date, matching how an empty date is read.
                if (x != null && x != 0) { // work items contain null or 0 for an empty date
                  setWorkItemField(p.name, new java.util.Date(x.asInstanceOf[Long]))
                } else {
                  setPropertyToNull(workItem, p.name)
                }
              case None =>
            }
          case TIME_POINT =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(value) =>
                val timePoint = new TimePoint()
                timePoint.setId(value.asInstanceOf[String])
                setWorkItemField(p.name, timePoint)
              case None => None
            }
          case ENUM =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(value) =>
                setWorkItemField(p.name, new EnumOptionId(value.asInstanceOf[String]))
              case None => None
            }
          case PRIORITY_ENUM =>
            resource.properties.get(p.name) match {
              case Some(null) => setPropertyToNull(workItem, p.name)
              case Some(value) =>
                setWorkItemField(p.name, new PriorityOptionId(value.asInstanceOf[String]))
              case None =>
            }
          // Only runs when "projectName" is present; a null value falls back to the resource
          // type's project name before the project is looked up.
          case PROJECT_NAME =>
            if (resource.properties.contains("projectName")) {
              val projName = resource.properties.get("projectName").get.asInstanceOf[String] match {
                case projectName: String => projectName
                case null => resourceTypeRun.projectName
              }
              val project: Project = getProject(projName)
              workItem.setProject(project)
            }
           // Links, comments and attachments are written through other calls.
           case LINK_ROLE | LINKS | COMMENTS | ATTACHMENTS =>
              // nothing to do here
           case ARRAY_OF_USERS =>
              // nothing to do here, written in writeAfterResourceCreationOrUpdate
           case ARRAY_OF_STRINGS =>
              // nothing to do here, written in writeAfterResourceCreationOrUpdate
          case CATEGORIES =>
              // nothing to do here, written in writeAfterResourceCreationOrUpdate

          case other =>
            Logger.error(s"unmatched property ${p.dataType}")
        }
      } catch {
        case e: Exception => throw new Exception("setValue failed on property: " + p.name + " - " + e.getMessage)
      }
    }
    workItem
  }

  /**
   * Clears the field on the server right away, outside the later update call. Items without a URI
   * are left unchanged.
   */
  def setPropertyToNull(wi : TrackerWi, propertyName : String): Unit = {
    if (wi.getUri != null){
      trackerWS.setFieldsNull(wi.getUri, Array[String](propertyName))
    }
  }

}
