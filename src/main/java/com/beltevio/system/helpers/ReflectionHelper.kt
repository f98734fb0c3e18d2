package com.beltevio.system.helpers

import android.view.View
import com.beltevio.system.core.AppConfig
import java.lang.reflect.Constructor

/**
 * Helps to accomplish Java Reflection tasks with least complication
 *
 */
object ReflectionHelper {
    /**
     * Combine package name and class name to make complete class name
     */
    fun combineClassName(packageName: String?, className: String): String {
        var result = className
        // Any dot means the name is treated as already qualified: ("com.app", "ui.Foo") ->
        // "ui.Foo", while ("com.app", "Foo") -> "com.app.Foo".
        if (!className.contains(".") && packageName != null) {
            val ns = packageName.trim { it <= ' ' }
            if (!ns.isEmpty()) {
                result = ns + "." + result
            }
        }

        return result
    }

    @Throws(Exception::class)
    fun createObject(className: String, packageName: String, vararg args: Any): Any {
        val qualifiedName = combineClassName(packageName, className)
        val clazz = Class.forName(qualifiedName)
        return createObject(clazz, *args)
    }

    /**
     * Creates the object from class.
     *
     * @param clazz
     * Class to be created object from
     * @param args
     * Parameters to be passed to the constructor
     * @return Object created
     * @throws NoSuchMethodException
     * Throws if no parameterless constructor found
     * @throws IllegalArgumentException
     * Throws if arguments not passed properly
     */
    @Throws(Exception::class)
    fun createObject(clazz: Class<out Any>, vararg args: Any): Any {
        var result: Any? = null

        if (args.isEmpty()) {
            // Only a public no-arg constructor is used; without one, NoSuchMethodException is
            // thrown.
            result = clazz.getConstructor().newInstance()
        } else {
            // A null result (no public constructor matches) fails here with NullPointerException.
            val constructor = getConstructor(clazz, *args)!!
            result = constructor.newInstance(*args)
        }

        return result
    }

    /**
     * Finds the last constructor matching the given parameters
     *
     * @return Matching constructor
     */
    fun getConstructor(clazz: Class<out Any>, vararg args: Any): Constructor<*>? {
        var match: Constructor<*>? = null

        // Only public constructors are checked. The loop never breaks, so with several matches the
        // last one wins. getConstructors returns them in no particular order.
        for (constructor in clazz.constructors) {
            val parameterTypes = constructor.parameterTypes
            if (parameterTypes.size == args.size) {
                var matchCount = 0
                var index = 0

                for (paramType in parameterTypes) {
                    val objType = args[index].javaClass

                    // isAssignableFrom is false for a primitive parameter given a boxed argument,
                    // hence the fallback check.
                    if (paramType == objType || paramType.isAssignableFrom(objType)) {
                        matchCount++
                    } else if (ReflectionHelper.isCompatiblePrimitiveType(paramType, objType)) {
                        matchCount++
                    }

                    index++
                }

                // True only when every parameter matched its argument.
                if (matchCount == index) {
                    match = constructor
                }
            }
        }

        return match
    }

    /**
     * Checks if a primitive type is compatible with the provided object type
     *
     * @param primitiveType
     * Primitive type field such as int.class
     * @param objectType
     * Corresponding wrapper instance such as Integer.class
     * @return Whether compatible or not
     */
    fun isCompatiblePrimitiveType(primitiveType: Class<*>, objectType: Class<*>): Boolean {
        var isCompatible = false

        if (primitiveType.isPrimitive) {
            var primitiveName = primitiveType.name.toLowerCase()
            var objectName = objectType.name.toLowerCase()
            var index = objectName.lastIndexOf(".")
            index = if (index >= 0) index + 1 else 0
            objectName = objectName.substring(index)

            // Compares by name: int vs java.lang.Integer matches its wrapper "integer", and char
            // vs Character "character"; a name that only starts the same, such as "interval",
            // does not. A non-primitive parameter always returns false.
            isCompatible = objectName == primitiveName || objectName == primitiveType.kotlin.javaObjectType.simpleName.toLowerCase()
        }

        return isCompatible
    }

    fun inflateView(resource: Int): View {
        // AppConfig.application must be set before any inflateView call, or this throws.
        val inflater = AppConfig.application!!.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as android.view.LayoutInflater
        // With a null root, layout params from the root element of the layout are not applied.
        return inflater.inflate(resource, null)
    }

    fun inflateView(resource: Int, root: android.view.ViewGroup): View {
        val inflater = AppConfig.application!!.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as android.view.LayoutInflater
        // The view is attached to root, and root is what is returned.
        return inflater.inflate(resource, root)
    }

    fun inflateView(resource: Int, root: android.view.ViewGroup, attachToRoot: Boolean): View {
        val inflater = AppConfig.application!!.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as android.view.LayoutInflater
        return inflater.inflate(resource, root, attachToRoot)
    }

}
