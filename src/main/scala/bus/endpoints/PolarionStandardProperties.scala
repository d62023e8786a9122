/*
 * Holds the fixed set of built-in Polarion work item property names and a separate list of
 * PropertyDef descriptions for standard fields. The name list alone decides what counts as custom:
 * customProperties filters a ResourceType's property names against it, and isCustomProperty tests
 * a single name. standardPropertyList carries its own types and flags and is not derived from the
 * name list, so a change to one does not carry over to the other.
 */
package bus.endpoints

import bus.models.PropType.{ARRAY_OF_USERS, ATTACHMENTS, CATEGORIES, DATE, ENUM, LINKS, NUMBER, PROJECT_NAME, STRING, TEXT, TIME, TIME_POINT}
import bus.models.{PropertyDef, ResourceType}

/**
 * Only immutable Lists, shared by every caller with no setup or call order.
 */
object PolarionStandardProperties {

  // Property names built into Polarion work items; anything else is a custom field
  val polarionProperties = List(
    "uri",
    "id",
    "author",
    "description", // The description field
    "created",
    "updated",
    "title",
    "projectName",
    "type",
    "status",
    "resolution",
    "priority",
    "severity",
    "initialEstimate",
    "remainingEstimate",
    "timeSpent",
    "timePoint",
    "plannedStart",
    "plannedEnd",
    "resolvedOn",
    "dueDate",
    "links",
    "comments",
    "attachments",
    "documentName",
    "documentSpace",
    "outlineNumber"
  )

  /**
   * Keeps each propertyDef name of rt that is absent from polarionProperties, in original order
   * and with duplicates retained; for defs named id, risk and title the result is List(risk).
   */
  def customProperties(rt: ResourceType) =
    // List.contains scans linearly, so cost grows with the number of defs times the 27 built-in
    // names.
    rt.propertyDefs.toList.map(p => p.name).filterNot(p => polarionProperties.contains(p))

  /**
   * Exact, case-sensitive match against polarionProperties only, so a name that appears just in
   * standardPropertyList, such as assignee, yields true, and ID is treated differently from id.
   */
  def isCustomProperty(name: String) = !polarionProperties.contains(name)

  /**
   * Entries that omit propType, readOnly, multiValued or label take PropertyDef's defaults; only
   * created and updated are marked readOnly, and only the three document entries set a label.
   */
  val standardPropertyList = List(
    PropertyDef("uri", required = true, multiValued = false,
      hidden = false, system = true),
    PropertyDef("assignee", propType = ARRAY_OF_USERS,
      hidden = false, system = true),
    PropertyDef("attachments", propType = ATTACHMENTS,
      hidden = true, system = true),
    PropertyDef("author",
      hidden = false, system = true),
    PropertyDef("categories", propType = CATEGORIES,
      hidden = false, system = true),
    PropertyDef("comments", propType = "Comments",
      hidden = true, system = true),
    PropertyDef("created", multiValued = false, propType = TIME, readOnly = true,
      hidden = false, system = true),
    PropertyDef("description", propType = TEXT,
      hidden = true, system = true),
    PropertyDef("dueDate", propType = DATE,
      hidden = true, system = true),
    PropertyDef("id", multiValued = false,
      hidden = false, system = true),
    PropertyDef("initialEstimate",
      hidden = true, system = true),
    PropertyDef("links", propType = LINKS,
      hidden = true, system = true),
    PropertyDef("plannedEnd", propType = TIME,
      hidden = false, system = true),
    PropertyDef("plannedStart", propType = TIME,
      hidden = false, system = true),
    PropertyDef("priority", propType = NUMBER,
      hidden = true, system = true),
    PropertyDef("projectName", multiValued = false, propType = PROJECT_NAME,
      hidden = false, system = true),
    PropertyDef("remainingEstimate",
      hidden = true, system = true),
    PropertyDef("resolvedOn", propType = TIME,
      hidden = true, system = true),
    PropertyDef("resolution", propType = ENUM,
      hidden = true, system = true),
    PropertyDef("severity", propType = ENUM,
      hidden = true, system = true),
    PropertyDef("status", propType = ENUM,
      hidden = true, system = true),
    PropertyDef("timePoint", propType = TIME_POINT,
      hidden = true, system = true),
    PropertyDef("timeSpent",
      hidden = true, system = true),
    PropertyDef("title",
      hidden = true, system = true),
    PropertyDef("type", multiValued = false, propType = ENUM,
      hidden = false, system = true),
    PropertyDef("updated", multiValued = false, propType = TIME, readOnly = true,
      hidden = false, system = true),
    PropertyDef("documentName", propType = STRING, multiValued = true, readOnly = false,
      hidden = false, system = true, label = "Document Name"),
    PropertyDef("documentSpace", propType = STRING, multiValued = true, readOnly = false,
      hidden = false, system = true, label = "Document Space"),
    PropertyDef("outlineNumber", propType = STRING, multiValued = true, readOnly = false,
      hidden = false, system = true, label = "Outline Number")
  )

}
