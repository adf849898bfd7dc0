package edu.umd.mith.util

import java.math.BigInteger
import java.security.MessageDigest
import net.liftweb.http.{ InMemoryResponse, Req }
import net.liftweb.util.TimeHelpers

/** A package object that provides implicit conversion methods and helper
  * methods for Lift-related functionality.
  */
package object lift {
  private def md5Digest = MessageDigest.getInstance("MD5")
  /**
   * Signum 1 keeps the number non-negative, and toString(16) drops leading zeros, so a hash can
   * come out shorter than 32 hex digits.
   */
  def md5(s: String) = new BigInteger(1, md5Digest.digest(s.getBytes)).toString(16)

  private def parseInt(s: String): Option[Int] =
    try Some(s.toInt) catch {
      // Non-numeric or out-of-range text, such as "3000000000", becomes None instead of throwing.
      case e: NumberFormatException => None
    }

  /** Adds some helper methods to a parameter map (such as `S.request.params` or
    * `S.post_?params`).
    */
  class RichParams(params: Map[String, List[String]]) {
    /** Finds the last submitted value for a given parameter.
      */
    def lastValue(p: String): Option[String] = params.get(p).flatMap(_.lastOption)
    /**
     * For id=1&id=x this gives None; earlier values are never tried.
     */
    def lastInt(p: String): Option[Int] = lastValue(p).flatMap(parseInt)
  }

  implicit def enrichParams(
    params: Map[String, List[String]]
  ): RichParams = new RichParams(params)

  /** A helper method for working with the Last-Modified header.
    */
  def responseIfNotModified(
    req: Req,
    modified: Long
  )(
    data: => Array[Byte],
    headers: => List[(String, String)]
  ) = {
    val modHeader = "Last-Modified" -> TimeHelpers.toInternetDate(modified)

    // The 304 reply leaves out the caller's headers and never evaluates data.
    if (!req.testIfModifiedSince(modified)) {
      InMemoryResponse(Array.empty[Byte], modHeader :: Nil, Nil, 304)
    } else {
      val lengthHeader = "Content-Length" -> data.length.toString

      InMemoryResponse(data, modHeader :: lengthHeader :: headers, Nil, 200)
    }
  }

}
