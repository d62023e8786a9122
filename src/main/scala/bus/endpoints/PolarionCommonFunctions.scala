/*
 * Builds a work item query by joining the project, the type, an optional user query and an
 * optional updated-since range with AND.
 */
package bus.endpoints

import bus.models.Endpoint
import java.util.TimeZone
import java.text.SimpleDateFormat
import scala.collection.mutable

trait PolarionCommonFunctions {

  def projectName: String
  def getEndpoint: Endpoint

  def constructQuery(wiType: String, query: String = "", incrementFrom: Long = 0): String = {
    val queryList = new mutable.ListBuffer[String]()
    queryList += "project.id:" + projectName
    queryList += "type:" + wiType

    // An empty query adds no clause, and an incrementFrom of zero or less adds no date range.
    if (query != "")
      queryList += "(" + query + ")"

    if (incrementFrom > 0) {
      // epoch millis -> yyyyMMddHHmmss in the endpoint's time zone, one second earlier
      val format = new SimpleDateFormat("yyyyMMddHHmmss")
      format.setTimeZone(TimeZone.getTimeZone(getEndpoint.timeZoneOrServerDefault))
      val calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone(getEndpoint.timeZoneOrServerDefault))
      calendar.setTimeInMillis(incrementFrom)
      calendar.add(java.util.Calendar.SECOND, -1)
      val dateString = format.format(calendar.getTime)
      // The lower bound is truncated to whole seconds and starts one second before incrementFrom;
      // the upper bound is the largest 14-digit value.
      queryList += "updated.1:[" + dateString + " TO 99999999999999]"
    }

    queryList.mkString(" AND ")
  }

}
