/*
 * Kinds of entity: routes, stops, sites, skeds and hist records.
 */
package com.talmeza.android

enum class RwEntityType {
  Route,
  Stop,
  Site,
  Sked,
  Hist
}
