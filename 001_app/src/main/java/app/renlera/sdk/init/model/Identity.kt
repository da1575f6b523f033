/*
 * Holds two nullable strings, id and identity, visible only inside this module.
 */
package app.renlera.sdk.init.model

internal data class Identity(
  val id: String?,
  val identity: String?,
)
