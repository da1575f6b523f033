package app.validation

import java.util.Date

fun isValidMap(map: HashMap<String, Any?>?): Boolean {
    // A null map counts as empty and passes.
    if ((map?.size ?: 0) > 1000) {
        return false
    }
    map?.forEach { (_, value) ->
        value?.let {
            // Null values are skipped; this return leaves isValidMap at the first unsupported
            // value.
            if (!it.isSupportedValue()) {
                return false
            }
        }
    }
    return true
}

fun Any.isSupportedValue(): Boolean {
    // Long, Short and collections are rejected.
    return this is String || this is Int || this is Float || this is Double || this is Boolean || this is Date
}
