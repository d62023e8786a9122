// Stand-in for Polarion's web-service client (not the real one): rich text of a work item field.
package com.polarion.alm.ws.client.types

import scala.beans.{BeanProperty, BooleanBeanProperty}

class Text(@BeanProperty var contentType: String, @BeanProperty var content: String, @BooleanBeanProperty var contentLossy: Boolean)
