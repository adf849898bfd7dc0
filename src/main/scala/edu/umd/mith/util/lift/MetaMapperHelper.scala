package edu.umd.mith.util.lift

import net.liftweb.common._
import net.liftweb.mapper._

/** Adds some useful methods to Lift Mapper objects.
  * 
  * @groupname find Finding or creating items
  */
trait MetaMapperHelper[K, A <: KeyedMapper[K, A]] {
  // The self-type lets this trait use find and elemName from KeyedMetaMapper, so it can only be
  // mixed into a Mapper companion object.
  self: KeyedMetaMapper[K, A] =>

  /** The item name displayed in messages.
    * 
    * @return the name of the items the mapper maps
    */
  def itemName: String = elemName

  /**
   * A def rather than a val, so it reflects any override of itemName.
   */
  private def createErrMsg = "Could not create %s.".format(itemName)

  /** Either finds an existing item using the parameter or attempts to create
    * one using the `create` parameter.
    * 
    * This method is not thread
    * safe. Under heavy loads when the item may not exist,
    * it is possible to create two copies. This method 
    * probably needs to use DB transactions and perhaps
    * even table-level locking.
    * 
    * @group find
    * 
    * @param by a list of query parameters to find an existing item
    * @param create a block that is run to create a new item if one was not found
    * 
    * @return a box of the found or created item
    */
  def findOrCreate(by: Seq[QueryParam[A]])(
    create: => Box[A]
  ): Box[A] = find(by: _*) or trySave(create)

  /** Attempts to save a created item, otherwise returning a Failure.
    * 
    * @return a Full box with the created item if successful
    */
  def trySave(create: => Box[A]): Box[A] = create flatMap { created =>
    // A Failure or Empty from create passes through flatMap unchanged; this message appears only
    // when save returns false.
    if (created.save) Full(created) else Failure(createErrMsg)
  }

}
