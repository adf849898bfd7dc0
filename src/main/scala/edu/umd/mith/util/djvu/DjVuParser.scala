/*
 * Parses an IFF-style chunked stream and prints its chunk tree. The parser wraps the input in a
 * byte counter, so every chunk knows its absolute offsets. readChunk reads a four-character name
 * and builds the chunk through the subclass's createChunk, and each chunk's constructor then reads
 * its length. Composite chunks read children until the counted position reaches their end.
 */
package edu.umd.mith.util.djvu

import java.io._
import org.apache.commons.io.input.CountingInputStream

abstract class IFFParser(in: InputStream) extends Closeable {
  /**
   * The counter sits beneath the DataInputStream, so position includes bytes consumed by readInt
   * and skip.
   */
  private val counter = new CountingInputStream(in)
  private val stream = new DataInputStream(counter)

  // This check runs during construction, after both streams exist, so an overriding checkPreamble
  // can read from them.
  assert(checkPreamble(), "Invalid preamble.")

  def readChunk(): Chunk = {
    println("Read: " + position)
    // Chunks start on even offsets; an odd position means a pad byte follows.
    if (position % 2 == 1) {
      println("Reading to realign.")
      assert(stream.read() == 0, "Invalid alignment.")
    }

    val name = getASCIIString(4)
    // Names that createChunk doesn't match fall back to SimpleChunk, and either way the chunk's
    // constructor reads the four-byte length next.
    createChunk.lift(name).getOrElse(new SimpleChunk(name))
  }

  def getByteArray(n: Int): Array[Byte] = {
    val a = new Array[Byte](n)
    stream.read(a, 0, n)
    a
  }

  def getASCIIString(n: Int): String = new String(getByteArray(n), "ASCII")
  def createChunk: PartialFunction[String, Chunk]
  def checkPreamble(): Boolean = true
  def position: Long = counter.getByteCount
  def close(): Unit = stream.close()

  trait Chunk {
    def name: String
    def length: Int
    def start: Long
    def end: Long

    def readContent(): Array[Byte] = {
      // Grow the result as bytes actually arrive instead of trusting the
      // declared length up front.
      val declared = math.max(length, 0)
      val buffer = new Array[Byte](math.min(declared, 8192))
      val content = new ByteArrayOutputStream(buffer.length)
      var remaining = declared
      var n = 0
      while (remaining > 0 && {
        n = stream.read(buffer, 0, math.min(remaining, buffer.length)); n > 0
      }) {
        content.write(buffer, 0, n)
        remaining -= n
      }
      content.toByteArray
    }

    def skip() = {
      val remaining = end - position
      // This returns whether the stream skipped the whole gap up to end.
      stream.skip(remaining) == remaining
    }

    def print(indent: Int): Unit = {
      println(" " * indent + name + ": " + length)
      skip()
    }
  }

  abstract class BaseChunk extends Chunk {
    private val _length: Int = stream.readInt
    /**
     * _start is taken after readInt, so it is the first content byte: a length read at offset 4
     * gives start 8 and end 8 plus length.
     */
    private val _start: Long = position
    def length: Int = _length
    def start: Long = _start
    val end = start + length

    assert(length > 0)
  }

  class SimpleChunk(val name: String) extends BaseChunk

  trait Composite extends Chunk {
    def readChildren(): Iterator[Chunk] = new Iterator[Chunk] {
      // Each next call reads a fresh chunk header, so children must be consumed in order.
      def hasNext: Boolean = position < Composite.this.end
      def next: Chunk = readChunk()
    }

    override def print(indent: Int): Unit = {
      println(" " * indent + name + ": " + length)
      readChildren().foreach(_.print(indent + 1))
    }
  }

  /** The IFF specification allows chunks to be marked with a four-byte
    * identifier in addition to a name. This class handles this behavior.
    */
  class SubidentifiedChunk extends BaseChunk {
    val name = getASCIIString(4)
    /**
     * The subidentifier counts toward the declared length, so it is subtracted here.
     */
    override def length: Int = super.length - 4
    override def start: Long = super.start + 4
  }
}

class DjVuParser(in: InputStream) extends IFFParser(in) {
  override def checkPreamble(): Boolean = getByteArray(4) sameElements Array(0x41, 0x54, 0x26, 0x54)

  def createChunk: PartialFunction[String, Chunk] = {
    case "FORM" => new SubidentifiedChunk with Composite
  }
}

object DjVuParser {
  def main(args: Array[String]) {
    val in = new FileInputStream(args(0))
    val parser = new DjVuParser(in)
    // Printing consumes the stream while walking the tree.
    parser.readChunk().print(0)
    parser.close()
  }
}
