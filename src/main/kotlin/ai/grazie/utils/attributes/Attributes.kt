package ai.grazie.utils.attributes

import kotlinx.serialization.Serializable

/** Named string values that travel with the object through JSON. */
@Serializable
open class Attributes {
    /**
     * LinkedHashMap keeps names in insertion order; setting an existing name replaces its value.
     */
    private val values: MutableMap<String, String> = LinkedHashMap()

    operator fun get(name: String): String? = values[name]

    operator fun set(name: String, value: String) {
        values[name] = value
    }
}
