/*
 * Returns the name without its last dot and suffix, e.g. "data.tar.gz" gives "data.tar".
 */
package app.files

import java.io.File

fun File.stripExtension(): String {
    return this.name.substringBeforeLast(".")
}
