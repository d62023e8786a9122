/*
 * Wraps the JDK's standard Base64 encoder and decoder; decode throws IllegalArgumentException on
 * invalid input.
 */
package bus.utils

object Base64 {
  def encode(bytes: Array[Byte]): String = java.util.Base64.getEncoder.encodeToString(bytes)
  def decode(data: String): Array[Byte] = java.util.Base64.getDecoder.decode(data)
}
