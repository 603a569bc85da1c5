package `fun`.obdano.hanako

import android.app.Application
import android.content.Context

/** 应用入口：持有依赖容器，并提供全局 Context。 */
class HanakoApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        container = AppContainer(this)
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
