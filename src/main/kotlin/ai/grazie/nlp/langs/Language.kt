/*
 * Languages the library handles, each with the ISO code it is sent as.
 */
package ai.grazie.nlp.langs

enum class Language(val iso: String) {
    ENGLISH("en"),
    GERMAN("de"),
}
