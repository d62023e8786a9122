/*
 * Describes one property of a resource type: its name, its PropType data type, its enum options
 * and its access flags. Every field but name has a default, so PropertyDef("title") is a STRING
 * that can be read and modified.
 */
package bus.models

import bus.models.PropType.STRING

case class EnumValueDef(id: String, name: String)

case class PropertyDef(name: String,
                       propType: String = STRING,
                       identifier: Boolean = false,
                       normalize: Boolean = false,
                       computed: Boolean = false,
                       canModify: Boolean = true,
                       canRead: Boolean = true,
                       label: String = null,
                       enums: Seq[EnumValueDef] = Seq(),
                       required: Boolean = false,
                       multiValued: Boolean = false,
                       hidden: Boolean = false,
                       system: Boolean = false,
                       readOnly: Boolean = false) {
  def dataType: String = propType
  def enumValueDefs: Seq[EnumValueDef] = enums
  /**
   * False when either canModify is false or readOnly is true.
   */
  def canWrite: Boolean = canModify && !readOnly
  /**
   * Falls back to the name when no label is set; for example, PropertyDef("effort") gives effort.
   */
  def labelCalculated: String = if (label != null) label else name
}
