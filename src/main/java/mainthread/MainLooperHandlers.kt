/*
 * Builds a main-thread dispatcher once, when the companion is initialized, on top of an
 * asynchronous Handler for the main looper, leaving mainDispatcher null if construction throws.
 * createHandler chooses how to obtain that Handler by API level. Messages posted through an async
 * handler are not held back by the looper's synchronization barriers.
 */
package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlin.jvm.Volatile

abstract class MainLooperHandlers {
    companion object {
        @Volatile
        private var choreographer: Choreographer? = null

        @JvmField
        val mainDispatcher: MainDispatcher? = try {
            HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
        }
        catch (throwable: Throwable) {
            null
        }

        @JvmStatic
        fun createHandler(looper: Looper, async: Boolean): Handler {
            return if (async) {
                if (Build.VERSION.SDK_INT >= 28) {
                    // On API 28+ the static factory createAsync is called reflectively with a null
                    // receiver; failures here are not caught locally.
                    Handler::class.java.getDeclaredMethod(
                        "createAsync",
                        Looper::class.java
                    ).invoke(null, looper) as Handler
                } else {
                    try {
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType
                        ).newInstance(looper, null, true)
                    } catch (e: NoSuchMethodException) {
                        // Hidden constructor absent. Fall back to non-async constructor.
                        Handler(looper)
                    } as Handler
                }
            } else {
                Handler(looper)
            }
        }
    }
}
