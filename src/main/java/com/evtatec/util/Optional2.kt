package com.evtatec.util

/**
 * <h1>Optional2</h1>
 *
 * "Optional2" is a container that may or may not hold a non-null value.
 *
 * @param <T>    the generic type
 */
class Optional2<T> private constructor(private val obj: T?) {

    fun get(): T? {
        return obj
    }

    fun isPresent(): Boolean {
        // A wrapped null counts as absent.
        return obj != null
    }

    companion object {
        private val EMPTY = Optional2<Any>(null)

        @JvmStatic
        fun <T> of(obj: T): Optional2<T> {
            return Optional2(obj)
        }

        @JvmStatic
        fun <T> ofNullable(obj: T?): Optional2<T> {
            // Null input returns the one shared EMPTY instance rather than a new container.
            return if (obj == null) empty() else of(obj)
        }

        @JvmStatic
        fun <T> empty(): Optional2<T> {
            @Suppress("UNCHECKED_CAST")
            return EMPTY as Optional2<T>
        }
    }
}
