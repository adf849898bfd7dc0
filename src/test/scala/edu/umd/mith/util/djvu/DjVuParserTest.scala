/*
 * Tests DjVuParser against a two-page DjVu resource. The tests cover the chunk tree that main
 * prints, the bytes a chunk's readContent returns when the stream is whole or cut short, and the
 * rejection of input without the DjVu preamble.
 */
package edu.umd.mith.util.djvu

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, File }
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

class DjVuParserTest {
  private val file = new File(getClass.getResource("/two-pages.djvu").toURI)
  private val bytes = Files.readAllBytes(file.toPath)

  /**
   * Redirects Console output into a buffer while main runs, so the printed tree can be compared as
   * text.
   */
  private def dump(path: String): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(DjVuParser.main(Array(path)))
    out.toString("UTF-8")
  }

  @Test def mainPrintsTheChunkTree(): Unit = {
    // Lines starting with "Read: " are dropped, leaving only the chunk names with their sizes and
    // the realign message; the indent depth shows how chunks nest.
    val tree = dump(file.getPath).split("\n").filterNot(_.startsWith("Read: ")).toList
    assertEquals(List("DJVM: 446", " DIRM: 34", " DJVU: 59", "  INFO: 10", "  Sjbz: 33",
      "Reading to realign.", " DJVU: 320", "  INFO: 10", "  BG44: 56", "  BG44: 76", "  BG44: 146"), tree)
  }

  @Test def readContentGivesTheDeclaredBytesOrWhatIsLeft(): Unit = {
    val parser = new DjVuParser(new ByteArrayInputStream(bytes))
    parser.readChunk()
    val dirm = parser.readChunk()
    assertEquals("DIRM", dirm.name)
    // DIRM declares 34 content bytes, which are file bytes 24 through 57.
    assertArrayEquals(bytes.slice(24, 58), dirm.readContent())

    // A stream cut at 40 bytes holds only 16 bytes of DIRM content, and readContent returns those
    // rather than failing.
    val cut = new DjVuParser(new ByteArrayInputStream(bytes.take(40)))
    cut.readChunk()
    assertArrayEquals(bytes.slice(24, 40), cut.readChunk().readContent())
  }

  @Test def fileWithoutPreambleFails(): Unit = {
    // The preamble check is a Scala assert, so the message carries the "assertion failed: "
    // prefix.
    try { new DjVuParser(new ByteArrayInputStream("plain text, not a DjVu file".getBytes)); fail() }
    catch { case e: AssertionError => assertEquals("assertion failed: Invalid preamble.", e.getMessage) }
  }
}
