/*
 * TypeToken subclass carrying the full List<DomainRoute> type, which a plain class literal would
 * erase.
 */
package token

import com.google.gson.reflect.TypeToken
import model.DomainRoute

class RouteListType : TypeToken<List<DomainRoute>>()
