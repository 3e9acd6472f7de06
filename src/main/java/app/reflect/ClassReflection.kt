/*
 * Converts between Kotlin and Java class objects, boxing primitive Java classes so that callers
 * receive reference types.
 */
package app.reflect

import kotlin.reflect.KClass

object ClassReflection {

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> toJavaObjectType(kotlin: KClass<T>): Class<T> {
        val java = kotlin.java
        if (!java.isPrimitive) {
            return java
        }
        // Primitives are matched by their Java names; e.g. Int::class.java is "int", which maps to
        // java.lang.Integer, and "void" maps to java.lang.Void.
        return when (java.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.java
            else -> java
        } as Class<T>
    }

    fun <T : Any> toKotlinClass(javaType: Class<T>): KClass<T> {
        return javaType.kotlin
    }
}
