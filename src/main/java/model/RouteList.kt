/*
 * Route reply body: the route entries plus an optional splash image URL.
 */
package model

class RouteList(val routes: List<DomainRoute>, val splashUrl: String?)
