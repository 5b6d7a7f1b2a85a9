/*
 * Creates an InputMerger by reflection from a class name through its no-argument constructor. A
 * missing class or constructor, or a class that is not an InputMerger, is logged and gives null.
 */
package work

import androidx.work.InputMerger
import androidx.work.Logger

abstract class InputMergerLoader {
    companion object {
        private val TAG = Logger.tagWithPrefix("InputMerger")

        @JvmStatic
        fun fromClassName(className: String): InputMerger? {
            return try {
                val clazz = Class.forName(className)
                val constructor = clazz.getDeclaredConstructor()
                constructor.newInstance() as InputMerger
            } catch (exception: Exception) {
                Logger.get().error(
                    TAG,
                    "Trouble instantiating $className", exception
                )
                null
            }
        }
    }
}
