package kotlin.streams.jdk8

import jp.garvafen.applabo.sipapptest.BackgroundMicrophoneService
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

/**
 * Groups static forwarders that call API-level-specific methods, so each call site stays a plain
 * static call.
 */
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(service: BackgroundMicrophoneService, clazz: Class<*>): Any? {
        // Returns null when the class has no matching system service.
        return service.getSystemService(clazz)
    }

    @JvmStatic
    fun m(cache: `ClassValueCtorCache$cache$1`, clazz: Class<*>): Any? {
        return cache[clazz]
    }
}
