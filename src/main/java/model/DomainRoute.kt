/*
 * Route entry holding one nullable domain; Gson writes it as an object with a domain field.
 */
package model

class DomainRoute(kind: Int) {
    var domain: String? = null
}
