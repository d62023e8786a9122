// Stand-in for Polarion's web-service client (not the real one): the parts of a work item and the
// project's definitions that the tracker service hands out.
package com.polarion.alm.ws.client.types.tracker

import javax.xml.namespace.QName

import com.polarion.alm.ws.client.types.Text
import com.polarion.alm.ws.client.types.projects.User

import scala.beans.BeanProperty

class EnumOptionId(@BeanProperty var id: String)

class PriorityOptionId(@BeanProperty var id: String)

class EnumOption(@BeanProperty var id: String, @BeanProperty var name: String)

class TimePoint {
  @BeanProperty var id: String = _
}

class Category(@BeanProperty var id: String, @BeanProperty var name: String)

class Custom {
  @BeanProperty var key: String = _
  @BeanProperty var value: Any = _
}

class CustomFieldType(@BeanProperty var id: String, @BeanProperty var name: String, @BeanProperty var `type`: QName)

class LinkedWorkItem(@BeanProperty var role: EnumOptionId, @BeanProperty var workItemURI: String)

class Hyperlink(@BeanProperty var uri: String, @BeanProperty var role: EnumOptionId)

class Comment(@BeanProperty var uri: String, @BeanProperty var id: String, @BeanProperty var title: String,
              @BeanProperty var text: Text, @BeanProperty var author: User, @BeanProperty var parentCommentURI: String)

class Attachment(@BeanProperty var id: String, @BeanProperty var fileName: String, @BeanProperty var title: String,
                 @BeanProperty var author: User, @BeanProperty var url: String)
