/*
 * Looks up classes, methods and fields, then reads, writes or invokes them, returning null or
 * false instead of throwing. Lookups by exact signature and by field name walk the superclass
 * chain. Lookups by name and argument count search only the class's own declared methods. The
 * field getters and method callers build on these lookups and so inherit their search rules.
 */
package io.github.elvoto.oback.core

import java.lang.reflect.Field
import java.lang.reflect.Method

/** Reflection helpers. Methods and fields returned here are made accessible. */
object ObReflect {
    fun findClass(name: String, loader: ClassLoader?): Class<*>? = try {
        // Passing false loads the class without running its static initializers; a null loader
        // falls back to this object's loader.
        Class.forName(name, false, loader ?: ObReflect::class.java.classLoader)
    } catch (_: Throwable) {
        null
    }

    fun findMethodExact(clazz: Class<*>, name: String, vararg params: Class<*>): Method? {
        // Walks the superclasses first, then searches the interfaces of the starting class only,
        // recursing into their superinterfaces.
        var current: Class<*>? = clazz
        while (current != null) {
            try {
                val method = current.getDeclaredMethod(name, *params)
                method.isAccessible = true
                return method
            } catch (_: Throwable) {
            }
            current = current.superclass
        }
        for (iface in clazz.interfaces) {
            findMethodExact(iface, name, *params)?.let { return it }
        }
        return null
    }

    /**
     * Finds a method with paramCount parameters declared directly on clazz. Superclasses are not
     * searched.
     */
    fun findMethodByName(clazz: Class<*>, name: String, paramCount: Int = 0): Method? {
        return try {
            // first throws when nothing matches, and the catch turns that into null; when several
            // overloads share the count, whichever declaredMethods lists first is returned, and
            // Java does not specify that order.
            clazz.declaredMethods.first { it.name == name && it.parameterCount == paramCount }
                .apply { isAccessible = true }
        } catch (_: Throwable) {
            null
        }
    }

    fun getDeclaredField(clazz: Class<*>, name: String): Field? {
        var current: Class<*>? = clazz
        // The nearest declaration wins, so a field a subclass redeclares hides the superclass
        // field of the same name.
        while (current != null) {
            try {
                val field = current.getDeclaredField(name)
                field.isAccessible = true
                return field
            } catch (_: Throwable) {
            }
            current = current.superclass
        }
        return null
    }

    fun getObjectField(target: Any, name: String): Any? = try {
        getDeclaredField(target.javaClass, name)?.get(target)
    } catch (_: Throwable) {
        null
    }

    /**
     * Any boxed number is converted, so a short field reads as Int; a non-number value gives null.
     */
    fun getIntField(target: Any, name: String): Int? = try {
        (getDeclaredField(target.javaClass, name)?.get(target) as? Number)?.toInt()
    } catch (_: Throwable) {
        null
    }

    fun getBooleanField(target: Any, name: String): Boolean? = try {
        // A field that isn't a Boolean yields null, not false.
        getDeclaredField(target.javaClass, name)?.get(target) as? Boolean
    } catch (_: Throwable) {
        null
    }

    fun getLongField(target: Any, name: String): Long? = try {
        (getDeclaredField(target.javaClass, name)?.get(target) as? Number)?.toLong()
    } catch (_: Throwable) {
        null
    }

    fun setLongField(target: Any, name: String, value: Long): Boolean = try {
        // If no field is found the let is skipped and the call still returns true; false comes
        // only when set throws, for example on a type mismatch.
        getDeclaredField(target.javaClass, name)?.let {
            it.isAccessible = true
            it.set(target, value)
        }
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Lookup goes through findMethodByName with the argument count, so calls with arguments reach
     * their overload declared on the runtime class.
     */
    fun callMethod(target: Any, name: String, vararg args: Any?): Any? = try {
        // A method declared only on a superclass is not found, so such a call returns null, as
        // does one whose invocation throws.
        findMethodByName(target.javaClass, name, args.size)?.invoke(target, *args)
    } catch (_: Throwable) {
        null
    }

    fun callStaticMethod(clazz: Class<*>, name: String, vararg args: Any?): Any? = try {
        // Looks only at methods declared on clazz itself, matched by argument count. Returns null
        // on any failure.
        findMethodByName(clazz, name, args.size)?.invoke(null, *args)
    } catch (_: Throwable) {
        null
    }

    fun callBooleanMethod(target: Any, name: String): Boolean? = try {
        // Invokes a no-argument method; a null or non-Boolean return gives null.
        callMethod(target, name) as? Boolean
    } catch (_: Throwable) {
        null
    }
}
