/*
 * Reply wrapper; routeList stays null when Gson finds no such field.
 */
package model

class RouteResult<T>(val routeList: T?)
