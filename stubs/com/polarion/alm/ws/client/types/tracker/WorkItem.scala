// Stand-in for Polarion's web-service client (not the real one): a work item. Each standard property
// has a declared getter and setter, as the adapters reach them by reflection.
package com.polarion.alm.ws.client.types.tracker

import java.util.{Calendar, Date}

import com.polarion.alm.ws.client.types.Text
import com.polarion.alm.ws.client.types.projects.{Project, User}

import scala.beans.{BeanProperty, BooleanBeanProperty}

class WorkItem extends Cloneable {
  @BeanProperty var uri: String = _
  @BeanProperty var id: String = _
  @BeanProperty var author: User = _
  @BeanProperty var description: Text = _
  @BeanProperty var created: Calendar = _
  @BeanProperty var updated: Calendar = _
  @BeanProperty var title: String = _
  @BeanProperty var `type`: EnumOptionId = _
  @BeanProperty var status: EnumOptionId = _
  @BeanProperty var resolution: EnumOptionId = _
  @BeanProperty var priority: PriorityOptionId = _
  @BeanProperty var severity: EnumOptionId = _
  @BeanProperty var initialEstimate: String = _
  @BeanProperty var remainingEstimate: String = _
  @BeanProperty var timeSpent: String = _
  @BeanProperty var timePoint: TimePoint = _
  @BeanProperty var plannedStart: Calendar = _
  @BeanProperty var plannedEnd: Calendar = _
  @BeanProperty var resolvedOn: Calendar = _
  @BeanProperty var dueDate: Date = _
  @BeanProperty var outlineNumber: String = _
  @BeanProperty var project: Project = _
  @BeanProperty var moduleURI: String = _
  @BeanProperty var assignee: Array[User] = _
  @BeanProperty var categories: Array[Category] = _
  @BeanProperty var linkedWorkItems: Array[LinkedWorkItem] = _
  @BeanProperty var hyperlinks: Array[Hyperlink] = _
  @BeanProperty var comments: Array[Comment] = _
  @BeanProperty var attachments: Array[Attachment] = _
  @BeanProperty var customFields: Array[Custom] = _
  @BooleanBeanProperty var unresolvable: Boolean = false

  /** A shallow copy: the server replaces arrays and values rather than changing them. */
  def copy(): WorkItem = clone().asInstanceOf[WorkItem]
}
