/*
 * Tests that wrappers turn named texts into instances whose data holds lowercased word tokens with
 * stop words and punctuation removed and whose target is "_". They also check that an unknown
 * language code is rejected, and that a wrapper with preserveCase keeps the case of its tokens.
 */
import scala.collection.JavaConverters._

import cc.mallet.types.{ FeatureSequence, Instance }
import org.junit.Assert._
import org.junit.Test

class WrapperTest {
  /**
   * Joins the tokens of the instance's FeatureSequence with single spaces, so each instance's
   * words can be compared as one string.
   */
  private def words(i: Instance) = {
    val fs = i.getData.asInstanceOf[FeatureSequence]
    (0 until fs.size).map(fs.getObjectAtPosition(_).toString).mkString(" ")
  }

  @Test def defaultWrapperIndexesTextsWithoutStopWords(): Unit = {
    val wrapper = new DefaultWrapper("en")
    wrapper.add(Iterator("moby" -> "The Whale and the SEA, the whale!", "night" -> "It was a dark night on the sea"))
    val found = wrapper.instances.asScala.map(i => (i.getName, i.getTarget, words(i))).toList
    // The expected values assume that "the" and "and" are dropped, so "The Whale and the SEA, the
    // whale!" is reduced to "whale sea whale".
    assertEquals(List(("moby", "_", "whale sea whale"), ("night", "_", "dark night sea")), found)
  }

  @Test def unknownLanguageFails(): Unit =
    try { new DefaultWrapper("zz"); fail() }
    catch { case e: RuntimeException => assertEquals("No stop word list for language zz!", e.getMessage) }

  @Test def preserveCaseKeepsCase(): Unit = {
    val wrapper = new TopicModelWrapper {
      override def preserveCase = true
      def stopWords = Seq("the")
    }
    wrapper.add(Iterator("t" -> "The Whale the"))
    // With case kept, only the exact lowercase "the" matches the stop list, so "The" survives and
    // the result is "The Whale".
    assertEquals("The Whale", words(wrapper.instances.get(0)))
  }
}
