/*
 * Turns named text records into MALLET feature-sequence instances for topic modelling. Each record
 * runs through one pipe chain that tokenizes, optionally lowercases, drops stop words and indexes
 * features. The default wrapper loads its stop words from a per-language classpath resource.
 */
import scala.collection.JavaConverters._

import cc.mallet.pipe._
import cc.mallet.types._

trait TopicModelWrapper {
  def target = "_"
  def tokenRegex = "\\p{Alpha}+"
  def lineRegex = "^(\\S*)[\\s,]*(\\S*)[\\s,]*(.*)$"
  def preserveCase = false

  def stopWords: Seq[String]

  def stopWordPipe = {
    val pipe = new TokenSequenceRemoveStopwords(preserveCase, false)
    pipe.addStopWords(stopWords.toArray)
  }

  def add(ii: Iterator[(String,String)]) {
    // Each (name, text) pair becomes an instance whose data is the text.
    instances.addThruPipe(ii.map{case (name,data) =>
        new Instance(data, target, name, null)
    }.asJava)
  }

  /**
   * Built while the trait is constructed, so stopWords must already be usable then. Lowercasing
   * runs before stop-word removal.
   */
  val pipes = Seq[Option[Pipe]](
    Some(new CharSequence2TokenSequence(tokenRegex)),
    if (!preserveCase) Some(new TokenSequenceLowercase) else None,
    Some(stopWordPipe),
    Some(new TokenSequence2FeatureSequence)
  ).flatten
  val instances = new InstanceList(new SerialPipes(pipes.asJava))
}

class DefaultWrapper(lang: String) extends TopicModelWrapper {
  private def stopWordResource =
    Option(getClass.getResourceAsStream(
      "stoplists/%s.txt".format(lang)))

  /**
   * Lazy so the trait's pipe setup can read it before this class body runs. A missing list throws
   * here.
   */
  lazy val stopWords = {
    val source = scala.io.Source.fromInputStream(
      stopWordResource.getOrElse(
        throw new RuntimeException(
          "No stop word list for language %s!".format(lang))))
    val words = source.getLines.map(_.trim).toList
    source.close()
    words
  }
}
