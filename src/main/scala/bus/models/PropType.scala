/*
 * Names the property data types as plain strings. PropertyDef.propType holds one of them, and the
 * helpers pick definitions by comparing dataType with these values.
 */
package bus.models

/**
 * The data types of resource properties.
 */
object PropType {
  val STRING = "String"
  val TEXT = "Text"
  val NUMBER = "Number"
  val TIME = "Time"
  val DATE = "Date"
  val TIME_POINT = "TimePoint"
  val ENUM = "Enum"
  val PRIORITY_ENUM = "PriorityEnum"
  val BOOLEAN = "Boolean"
  val CATEGORIES = "Categories"
  val ARRAY_OF_STRINGS = "ArrayOfStrings"
  val ARRAY_OF_USERS = "ArrayOfUsers"
  val PROJECT_NAME = "ProjectName"
  val LINKS = "Links"
  val LINK_ROLE = "LinkRole"
  val COMMENTS = "Comments"
  val ATTACHMENTS = "Attachments"
}
