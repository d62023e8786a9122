/*
 * Exceptions the adapters throw: AccessException when no session can be had, and LoginException
 * for rejected credentials, as the tests expect.
 */
package bus.api

class AccessException(message: String) extends Exception(message)

class LoginException(message: String) extends Exception(message)
