/*
 * Builds schema metadata for a Polarion project: the work-item types as ResourceType headers, and
 * the readable properties of one type with their edit rights and allowed values. Implementers
 * supply the session, tracker and security web services, the endpoint and the project name.
 * resourceTypeDetail merges the standard property list with the fields from
 * getCustomFieldsForType, keeps only readable fields, fills value lists by data type, then sorts
 * by calculated label.
 */
package bus.endpoints

import bus.models.PropType._
import bus.models.{PropertyDef, Endpoint, EnumValueDef, ResourceType}
import com.polarion.alm.ws.client.session.SessionWebService
import com.polarion.alm.ws.client.tracker.TrackerWebService
import com.polarion.alm.ws.client.security.SecurityWebService
import play.api.Logger

trait PolarionMetadata {
  def sessionService:SessionWebService
  def trackerWS:TrackerWebService
  def securityWS:SecurityWebService
  def getEndpoint:Endpoint
  def projectName:String

  def resourceTypeHeaders: Seq[ResourceType] = {
    sessionService // accessed for its side effect only
    // The type ids come from this call, while their display names come from the options fetched
    // next with an empty control value.
    val enumOptions = trackerWS.getAllEnumOptionIdsForKey(projectName, "type")

    val typeOptions = trackerWS.getEnumOptionsForKeyWithControl(projectName, "type", "")
    val typeLabelMap = typeOptions.map( x => {
          x.getId() -> x.getName()
       }).toMap

      // A type id with no matching option name is labelled with its own id.
      enumOptions.map { enumOpt =>
      ResourceType.atEndpoint(
        getEndpoint,
        enumOpt.getId,
        label = typeLabelMap.getOrElse(enumOpt.getId, enumOpt.getId))
    }
  }

  /**
   * These are used for service methods, to return data about the actual work items
   */
  def resourceTypeDetail(resourceTypeName:String): Seq[PropertyDef] = {

    sessionService // accessed for its side effect only

    //get all standard fields then add custom fields to them
    //remove ones we dont have access to either
    val fields = (PolarionStandardProperties.standardPropertyList ++ getCustomFieldsForType(resourceTypeName))
      .filter ( f => f.canRead &&  //only return these fields if we have read access
                     securityWS.hasCurrentUserPermission(s"com.polarion.persistence.object.WorkItem.key.${f.name}.read", projectName))

    // then for each of the fields, determine if the canModify based on read only property and user permissions
    val propertyDefs = fields.map { f =>
      // Editing needs both the field's canWrite flag and the user's modify permission; for a field
      // named status the key checked ends in WorkItem.key.status.modify.
      val canModify = f.canWrite &&
        securityWS.hasCurrentUserPermission(s"com.polarion.persistence.object.WorkItem.key.${f.name}.modify", projectName)

      f.dataType match {
        case ENUM => {
          // A null answer from the tracker service becomes an empty value list, so callers never
          // see null.
          val enums = trackerWS.getEnumOptionsForKeyWithControl(projectName, f.name, resourceTypeName) match {
            case e if e == null => Seq[EnumValueDef]()
            case e =>
              e.toSeq.map( e => EnumValueDef(e.getId, e.getName))
          }

          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify = canModify, f.canRead, f.label, enums)
        }

        case BOOLEAN => {
          // Booleans get a fixed two-value list instead of a service lookup.
          val booleanValueDefs = Seq(EnumValueDef("true", "True"), EnumValueDef("false", "False" ))
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify = canModify, f.canRead, f.label, booleanValueDefs)
        }

        case CATEGORIES => {
          // Categories are fetched for the whole project, not for the resource type.
          val enums = trackerWS.getCategories(projectName) match {
            case e if e == null => Seq[EnumValueDef]()
            case e =>  e.toSeq.map(c => EnumValueDef(c.getId, c.getName))
          }
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify = canModify, f.canRead, f.label, enums)
        }

        case LINKS => {
          // Link fields list the work-item link roles available for this resource type.
          val enums = trackerWS.getEnumOptionsForIdWithControl(projectName, "workitem-link-role", resourceTypeName) match {
            case e if e == null => Seq[EnumValueDef]()
            case e =>
              e.toSeq.map( e => EnumValueDef(e.getId, e.getName))
          }

          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify = canModify, f.canRead, f.label, enums)
        }
        case _ => {
          // Every other data type keeps the value list it already had.
          PropertyDef(f.name, f.dataType, f.identifier, f.normalize, f.computed, canModify = canModify, f.canRead, f.label, f.enumValueDefs)
        }
      }
    }

    // order them based on their label & replace the label with the calculated label
    propertyDefs.toList.sortWith( (x1, x2) => {
       // Sorting compares labelCalculated, and the map afterwards copies that value into label, so
       // the output is ordered by the same text it displays.
       x1.labelCalculated < x2.labelCalculated
    }).map( f => f.copy(label = f.labelCalculated))
  }

  def getCustomFieldsForType(resourceTypeId:String) = {
    sessionService
    val fts = trackerWS.getDefinedCustomFieldTypes(projectName, resourceTypeId)
    // A null from getDefinedCustomFieldTypes yields an empty list, leaving only the standard
    // properties.
    fts match {
      case e if e == null => List()
      case fts =>
        fts.toList.map { cf =>
          // The XML type's local name is mapped to a PropType; int, float, Currency and
          // PriorityOptionId all become NUMBER, and an unknown name is logged and treated as
          // STRING.
          val dataType = cf.getType.getLocalPart match {
            case "int" => NUMBER
            case "float" => NUMBER
            case "string" => STRING
            case "Text" => TEXT
            case "EnumOptionId" => ENUM
            case "ArrayOfEnumOptionId" => ARRAY_OF_STRINGS
            case "Currency" => NUMBER
            case "TestSteps" => STRING
            case "dateTime" => TIME
            case "date" => DATE
            case "PriorityOptionId" =>  NUMBER
            case "boolean"  => BOOLEAN
            case x => {
              Logger.warn(s"need to translate data type: ${x} for field: ${cf.getId}")
              STRING
            }
          }
          // Custom fields start as readable and modifiable, so the permission checks in
          // resourceTypeDetail alone decide access.
          PropertyDef(cf.getId, dataType, enums = Seq(), canModify = true, canRead = true,
            label = cf.getName)
        }
    }
  }
}
