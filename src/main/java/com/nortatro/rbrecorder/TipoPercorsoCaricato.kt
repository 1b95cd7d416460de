/*
 * Declares three constants, NESSUNO, GPX and JSON, with no behaviour.
 */
package com.nortatro.rbrecorder

enum class TipoPercorsoCaricato {
    NESSUNO,
    GPX,
    JSON
}
