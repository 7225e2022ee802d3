package ai.grazie.nlp.langs.utils

import ai.grazie.nlp.langs.Language

/** The name the GEC server knows the language by: its ISO code. */
fun Language.getServiceName(): String = iso
