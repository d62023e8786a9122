// Stand-in for Polarion's web-service client (not the real one): the tracker service, working on the
// work items of the in-memory server and the project definitions of its settings.
package com.polarion.alm.ws.client.tracker

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.{Calendar, Date}
import javax.xml.namespace.QName

import com.polarion.alm.ws.client.Session
import com.polarion.alm.ws.client.types.Text
import com.polarion.alm.ws.client.types.projects.User
import com.polarion.alm.ws.client.types.tracker._
import com.typesafe.config.Config

import scala.collection.JavaConverters._

object TrackerWebService {
  // the getter and setter of each standard property, by property name
  val properties: Map[String, (Method, Method)] = classOf[WorkItem].getMethods.toList
    .filter(m => m.getName.startsWith("set") && m.getName != "setUnresolvable" && m.getName != "setCustomFields")
    .map(m => (m.getName.charAt(3).toLower + m.getName.substring(4)) -> (classOf[WorkItem].getMethod("g" + m.getName.tail), m))
    .toMap

  val Range = """\[(\S+) TO (\S+)\]""".r
}

class TrackerWebService(session: Session) {
  import TrackerWebService._

  private def server = {
    session.loggedInUser
    session.server
  }

  /** Replaces the stored work item by a changed copy. */
  private def change(uri: String)(f: WorkItem => Unit): Unit = server.synchronized {
    val wi = server.item(uri).copy()
    f(wi)
    wi.setUpdated(Calendar.getInstance())
    server.items += uri -> wi
  }

  private def projectOf(projectId: String): Config =
    server.project(projectId).getOrElse(throw new IllegalArgumentException(s"Unknown project $projectId."))

  private def list(project: Config, path: String): Option[List[Config]] =
    if (project.hasPath(path)) Some(project.getConfigList(path).asScala.toList) else None

  private def customFieldTypes(wi: WorkItem): Map[String, String] =
    list(projectOf(wi.getProject.getId), s"customFields.${wi.getType.getId}").getOrElse(Nil)
      .map(c => c.getString("id") -> c.getString("type")).toMap

  /** The custom fields of a work item merged with others by key; values take their field's declared type. */
  private def mergeCustomFields(stored: WorkItem, incoming: Array[Custom]): Array[Custom] = {
    val types = customFieldTypes(stored)
    val merged = Option(incoming).getOrElse(Array()).foldLeft(Option(stored.getCustomFields).getOrElse(Array()).map(c => c.getKey -> c).toMap) {
      (fields, c) =>
        val custom = new Custom
        custom.setKey(c.getKey)
        custom.setValue((types.get(c.getKey), c.getValue) match {
          case (Some("boolean"), s: String) => java.lang.Boolean.valueOf(s)
          case (_, value) => value
        })
        fields + (c.getKey -> custom)
    }
    merged.values.toArray
  }

  private def fieldValue(wi: WorkItem, field: String): Any = field match {
    case "project.id" => wi.getProject.getId
    case name if properties.contains(name) => properties(name)._1.invoke(wi)
    case key => Option(wi.getCustomFields).getOrElse(Array()).find(_.getKey == key).map(_.getValue).orNull
  }

  private def text(value: Any): String = value match {
    case null => ""
    case v: EnumOptionId => v.getId
    case v: PriorityOptionId => v.getId
    case v: User => v.getId
    case v: Calendar => text(v.getTime)
    case v: Date => new SimpleDateFormat("yyyyMMddHHmmss").format(v)
    case v => v.toString
  }

  /** Splits a query at each op that stands outside parentheses and brackets. */
  private def split(query: String, op: String): List[String] = {
    var depth = 0
    var start = 0
    val parts = List.newBuilder[String]
    for (i <- query.indices) {
      query(i) match {
        case '(' | '[' => depth += 1
        case ')' | ']' => depth -= 1
        case _ => if (depth == 0 && i >= start && query.startsWith(op, i)) {
          parts += query.substring(start, i)
          start = i + op.length
        }
      }
    }
    (parts += query.substring(start)).result().map(_.trim)
  }

  /** AND binds before OR; a term is field:value, field:[from TO to] or a parenthesised query. */
  private def matches(query: String, wi: WorkItem): Boolean =
    // Only OR, AND, parentheses, field:value and inclusive [from TO to] ranges are understood
    // here, whereas Polarion's Lucene-based queries also take NOT, wildcards and exclusive {from
    // TO to} ranges.
    split(query, " OR ").exists(split(_, " AND ").forall { term =>
      if (term.startsWith("(") && term.endsWith(")")) matches(term.substring(1, term.length - 1), wi)
      else {
        val (field, value) = term.splitAt(term.indexOf(':'))
        value.tail match {
          case Range(from, to) =>
            val v = text(fieldValue(wi, field.stripSuffix(".1")))
            v.nonEmpty && v >= from && v <= to
          // Values must equal the whole field text here, whereas in Polarion a tokenized field
          // such as the title also matches on a single word of it.
          case v => text(fieldValue(wi, field)) == v
        }
      }
    })

  def queryWorkItemUris(query: String, sort: String): Array[String] =
    server.items.values.toList.filter(matches(query, _)).sortBy(wi => fieldValue(wi, sort) match {
      case c: Calendar => c.getTimeInMillis.toString.reverse.padTo(20, '0').reverse
      case v => text(v)
    }).map(_.getUri).toArray

  /** A copy as the service sends it: an empty list comes as null. */
  private def sent(stored: WorkItem): WorkItem = {
    val wi = stored.copy()
    properties.values.foreach { case (get, set) => get.invoke(wi) match {
      case list: Array[_] if list.isEmpty => set.invoke(wi, null)
      case _ =>
    } }
    wi
  }

  def getWorkItemByUri(uri: String): WorkItem = server.items.get(uri).map(sent).getOrElse {
    val wi = new WorkItem
    wi.setUri(uri)
    wi.setUnresolvable(true)
    wi
  }

  /** The uri and the named fields only: project.id, project.name, module, customFields.<key> or a property name. */
  def getWorkItemByUriWithFields(uri: String, fields: Array[String]): WorkItem = {
    val stored = getWorkItemByUri(uri)
    if (stored.isUnresolvable) stored
    else {
      val wi = new WorkItem
      wi.setUri(uri)
      fields.foreach {
        case "project.id" | "project.name" => wi.setProject(stored.getProject)
        case "module" => wi.setModuleURI(stored.getModuleURI)
        case field if field.startsWith("customFields.") =>
          wi.setCustomFields(Option(wi.getCustomFields).getOrElse(Array()) ++
            Option(stored.getCustomFields).getOrElse(Array()).filter(_.getKey == field.stripPrefix("customFields.")))
        case field => properties.get(field).foreach { case (get, set) => set.invoke(wi, get.invoke(stored)) }
      }
      wi
    }
  }

  def createWorkItem(wi: WorkItem): String = server.synchronized {
    require(wi.getProject != null && wi.getType != null, "A work item needs a project and a type.")
    val projectId = wi.getProject.getId
    projectOf(projectId)
    val stored = wi.copy()
    server.lastNumber += 1
    stored.setId(s"$projectId-${server.lastNumber}")
    stored.setUri(s"polarion:$projectId/workitem/${stored.getId}")
    stored.setAuthor(new User(session.loggedInUser))
    stored.setCreated(Calendar.getInstance())
    stored.setUpdated(stored.getCreated)
    stored.setCustomFields(mergeCustomFields(stored, wi.getCustomFields))
    if (stored.getAssignee == null) stored.setAssignee(Array())
    if (stored.getCategories == null) stored.setCategories(Array())
    if (stored.getLinkedWorkItems == null) stored.setLinkedWorkItems(Array())
    if (stored.getHyperlinks == null) stored.setHyperlinks(Array())
    if (stored.getComments == null) stored.setComments(Array())
    if (stored.getAttachments == null) stored.setAttachments(Array())
    server.items += stored.getUri -> stored
    stored.getUri
  }

  /** Copies the fields that are set. */
  def updateWorkItem(wi: WorkItem): Unit = change(wi.getUri) { stored =>
    properties.values.foreach { case (get, set) => Option(get.invoke(wi)).foreach(set.invoke(stored, _)) }
    stored.setCustomFields(mergeCustomFields(stored, wi.getCustomFields))
  }

  def setFieldsNull(uri: String, names: Array[String]): Unit = change(uri) { stored =>
    names.foreach { name =>
      properties.get(name) match {
        case Some((_, set)) => set.invoke(stored, null)
        case None => stored.setCustomFields(stored.getCustomFields.filter(_.getKey != name))
      }
    }
  }

  def addCategory(uri: String, categoryId: String): Unit = change(uri) { wi =>
    val category = getCategories(wi.getProject.getId).find(_.getId == categoryId).getOrElse(throw new IllegalArgumentException(s"Unknown category $categoryId."))
    wi.setCategories(wi.getCategories :+ category)
  }

  def removeCategory(uri: String, categoryId: String): Unit = change(uri) { wi =>
    wi.setCategories(wi.getCategories.filter(_.getId != categoryId))
  }

  def addAssignee(uri: String, userId: String): Unit = change(uri) { wi =>
    if (server.password(userId).isEmpty) throw new IllegalArgumentException(s"Unknown user $userId.")
    wi.setAssignee(wi.getAssignee :+ new User(userId))
  }

  def removeAssignee(uri: String, userId: String): Unit = change(uri) { wi =>
    wi.setAssignee(wi.getAssignee.filter(_.getId != userId))
  }

  def addLinkedItem(uri: String, targetUri: String, role: EnumOptionId): Unit = change(uri) { wi =>
    server.item(targetUri)
    wi.setLinkedWorkItems(wi.getLinkedWorkItems :+ new LinkedWorkItem(role, targetUri))
  }

  def removeLinkedItem(uri: String, targetUri: String, role: EnumOptionId): Unit = change(uri) { wi =>
    wi.setLinkedWorkItems(wi.getLinkedWorkItems.filterNot(l => l.getWorkItemURI == targetUri && l.getRole.getId == role.getId))
  }

  def addHyperlink(uri: String, url: String, role: EnumOptionId): Unit = change(uri) { wi =>
    wi.setHyperlinks(wi.getHyperlinks :+ new Hyperlink(url, role))
  }

  /** The parent is a work item, or a comment to reply to. */
  def createCommentNew(parentUri: String, title: String, text: Text, visibleTo: Array[String]): String = server.synchronized {
    val (uri, parentCommentUri) = if (server.items.contains(parentUri)) (parentUri, null)
      else (server.items.values.find(_.getComments.exists(_.getUri == parentUri))
        .getOrElse(throw new IllegalArgumentException(s"Unknown parent $parentUri.")).getUri, parentUri)
    val id = (server.item(uri).getComments.length + 1).toString
    val commentUri = s"$uri/comment/$id"
    change(uri) { wi =>
      wi.setComments(wi.getComments :+ new Comment(commentUri, id, title, text, new User(session.loggedInUser), parentCommentUri))
    }
    commentUri
  }

  /** The id is <n>-<fileName>, n one more than the highest leading number among the item's attachment ids. */
  def createAttachment(uri: String, fileName: String, title: String, data: Array[Byte]): Unit = change(uri) { wi =>
    val n = (wi.getAttachments.map(_.getId.takeWhile(_.isDigit)).filter(_.nonEmpty).map(_.toInt) :+ 0).max + 1
    val key = s"${wi.getId}/$n"
    server.files += key -> data
    wi.setAttachments(wi.getAttachments :+ new Attachment(s"$n-$fileName", fileName, title, new User(session.loggedInUser), server.attachmentUrl(key)))
  }

  def updateAttachment(uri: String, id: String, fileName: String, title: String, data: Array[Byte]): Unit = change(uri) { wi =>
    val old = wi.getAttachments.find(_.getId == id).getOrElse(throw new IllegalArgumentException(s"Unknown attachment $id."))
    server.files += old.getUrl.split("/attachments/").last -> data
    wi.setAttachments(wi.getAttachments.map(a => if (a.getId == id) new Attachment(id, fileName, title, a.getAuthor, a.getUrl) else a))
  }

  def deleteAttachment(uri: String, id: String): Unit = change(uri) { wi =>
    wi.setAttachments(wi.getAttachments.filter(_.getId != id))
  }

  private def enumOptions(projectId: String, enumId: String): Array[EnumOption] =
    list(projectOf(projectId), s"""enums."$enumId"""").map(_.map(e => new EnumOption(e.getString("id"), e.getString("name"))).toArray).orNull

  def getAllEnumOptionIdsForKey(projectId: String, key: String): Array[EnumOptionId] =
    Option(enumOptions(projectId, key)).map(_.map(o => new EnumOptionId(o.getId))).orNull

  def getEnumOptionsForKeyWithControl(projectId: String, key: String, typeId: String): Array[EnumOption] = enumOptions(projectId, key)

  def getEnumOptionsForIdWithControl(projectId: String, enumId: String, typeId: String): Array[EnumOption] = enumOptions(projectId, enumId)

  def getCategories(projectId: String): Array[Category] =
    list(projectOf(projectId), "categories").map(_.map(c => new Category(c.getString("id"), c.getString("name"))).toArray).orNull

  def getDefinedCustomFieldTypes(projectId: String, typeId: String): Array[CustomFieldType] =
    list(projectOf(projectId), s"customFields.$typeId")
      .map(_.map(c => new CustomFieldType(c.getString("id"), c.getString("name"), new QName(c.getString("type")))).toArray).orNull
}
