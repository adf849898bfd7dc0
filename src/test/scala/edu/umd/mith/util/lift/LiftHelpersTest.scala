/*
 * Tests the Lift helpers md5, lastValue and lastInt on request params, and responseIfNotModified
 * with If-Modified-Since headers. It also tests MetaMapperHelper's findOrCreate and trySave on a
 * minimal Book mapper. The companion object's @BeforeClass method connects to an in-memory H2
 * database and creates the Book table once, before any test.
 */
package edu.umd.mith.util.lift

import net.liftweb.common._
import net.liftweb.http.{ InMemoryResponse, Req }
import net.liftweb.mapper._
import net.liftweb.mocks.MockHttpServletRequest
import net.liftweb.mockweb.MockWeb
import net.liftweb.util.TimeHelpers
import org.junit.Assert._
import org.junit.{ BeforeClass, Test }

class Book extends LongKeyedMapper[Book] with IdPK {
  def getSingleton = Book
  object title extends MappedString(this, 100)
}

/**
 * Mixing in MetaMapperHelper keyed by Long gives Book the findOrCreate and trySave methods tested
 * below.
 */
object Book extends Book with LongKeyedMetaMapper[Book] with MetaMapperHelper[Long, Book]

object LiftHelpersTest {
  @BeforeClass def database(): Unit = {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so the table
    // created by schemify persists across tests.
    DB.defineConnectionManager(DefaultConnectionIdentifier,
      new StandardDBVendor("org.h2.Driver", "jdbc:h2:mem:books;DB_CLOSE_DELAY=-1", Empty, Empty))
    Schemifier.schemify(true, Schemifier.infoF _, Book)
  }
}

class LiftHelpersTest {
  private val modified = 1700000000000L

  /**
   * Builds a mock request for the query string, optionally adds If-Modified-Since as an internet
   * date, and runs f inside a Lift request context.
   */
  private def request[T](query: String, ifModifiedSince: Option[Long] = None)(f: Req => T): T = {
    val mock = new MockHttpServletRequest("http://localhost/page?" + query)
    ifModifiedSince.foreach(t => mock.headers = Map("If-Modified-Since" -> List(TimeHelpers.toInternetDate(t))))
    MockWeb.testReq(mock)(f)
  }

  /**
   * data is by-name so that a test can show the body is never evaluated when a 304 is returned.
   */
  private def respond(since: Option[Long], data: => Array[Byte]) = request("", since) { req =>
    responseIfNotModified(req, modified)(data, List("Content-Type" -> "text/plain"))
  }

  @Test def md5GivesTheHexDigest(): Unit = {
    val fox = "The quick brown fox jumps over the lazy dog"
    assertEquals("9e107d9d372bb6826bd81d3542a419d6", md5(fox))
    // Request threads hash at the same time.
    assertEquals(Set(md5(fox)), (1 to 5000).par.map(_ => md5(fox)).seq.toSet)
  }

  /**
   * With repeated keys the last occurrence wins, so page gives "12". lastInt gives None both when
   * the last value, "seven", is not an integer and when the key is absent.
   */
  @Test def paramsGiveTheLastValue(): Unit = request("page=2&page=12&n=7&n=seven") { req =>
    assertEquals(Some("12"), req.params.lastValue("page"))
    assertEquals(Some(12), req.params.lastInt("page"))
    assertEquals(None, req.params.lastInt("n"))
    assertEquals(None, req.params.lastInt("missing"))
  }

  @Test def changedResourceGetsTheData(): Unit = {
    val InMemoryResponse(body, headers, _, code) = respond(None, "hello".getBytes)
    assertEquals(200, code)
    assertEquals("hello", new String(body))
    // A changed resource gets Last-Modified, then Content-Length (5 for "hello"), then the
    // caller's headers, in that order.
    assertEquals(List("Last-Modified" -> TimeHelpers.toInternetDate(modified), "Content-Length" -> "5",
      "Content-Type" -> "text/plain"), headers)
    // A header one minute before the modification time still counts as changed.
    assertEquals(200, respond(Some(modified - 60000), "hello".getBytes).code)
  }

  @Test def unchangedResourceGets304(): Unit = {
    // A header one minute after the modification time means unchanged. The data argument would
    // throw if evaluated, and the 304 response carries only Last-Modified and an empty body.
    val InMemoryResponse(body, headers, _, code) = respond(Some(modified + 60000), sys.error("data evaluated"))
    assertEquals(304, code)
    assertEquals(0, body.length)
    assertEquals(List("Last-Modified" -> TimeHelpers.toInternetDate(modified)), headers)
  }

  @Test def findOrCreateFindsCreatesAndHandsOnFailures(): Unit = {
    // Nothing matches yet, so the given Full box is saved, leaving exactly one row.
    val created = Book.findOrCreate(Seq(By(Book.title, "Moby-Dick")))(Full(Book.create.title("Moby-Dick")))
    assertEquals(1L, Book.count(By(Book.title, "Moby-Dick")))
    // This time the row is found, so the creation argument, which would throw, is never evaluated
    // and the same id comes back.
    val found = Book.findOrCreate(Seq(By(Book.title, "Moby-Dick")))(sys.error("created again"))
    assertEquals(created.map(_.id.get), found.map(_.id.get))
    // When nothing matches and the creation box is a Failure, that Failure is returned unchanged.
    assertEquals(Failure("no title"), Book.findOrCreate(Seq(By(Book.title, "Nope")))(Failure("no title")))
  }

  @Test def trySaveFailsWhenSaveDoes(): Unit =
    // A save that returns false makes trySave give a Failure that names the class.
    assertEquals(Failure("Could not create Book."), Book.trySave(Full(new Book { override def save = false })))
}
