/*
 * Mutable, Serializable holder of alert fields, all nullable strings starting as null, so it can
 * be filled one field at a time.
 */
package com.allarix.models

import java.io.Serializable

class AlertModel : Serializable {
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var subtitle: String? = null
    var level: String? = null
    var levelDescription: String? = null
    var color: String? = null
    var comment: String? = null
    var sentBy: String? = null
    var sentDate: String? = null
    var sentTime: String? = null
}
