// Stand-in for Polarion's web-service client (not the real one): a project and a user.
package com.polarion.alm.ws.client.types.projects

import scala.beans.{BeanProperty, BooleanBeanProperty}

class Project(@BeanProperty var id: String, @BeanProperty var name: String, @BooleanBeanProperty var unresolvable: Boolean = false)

class User(@BeanProperty var id: String)
