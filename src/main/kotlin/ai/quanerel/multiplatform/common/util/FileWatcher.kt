package ai.quanerel.multiplatform.common.util

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.isActive

data class KWatchEvent(val file: File, val kind: Kind) {
    enum class Kind { Created, Modified, Deleted }
}

typealias KWatchChannel = ReceiveChannel<KWatchEvent>

/**
 * Watches this directory (not its subdirectories) until the channel is cancelled. Event files are
 * absolute.
 */
fun File.asWatchChannel(): KWatchChannel {
    val dir = absoluteFile
    @Suppress("OPT_IN_USAGE")
    return GlobalScope.produce(Dispatchers.IO) {
        FileSystems.getDefault().newWatchService().use { watchService ->
            dir.toPath().register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE
            )
            while (isActive) {
                val key = watchService.poll(200, TimeUnit.MILLISECONDS) ?: continue
                for (event in key.pollEvents()) {
                    val kind = when (event.kind()) {
                        StandardWatchEventKinds.ENTRY_CREATE -> KWatchEvent.Kind.Created
                        StandardWatchEventKinds.ENTRY_MODIFY -> KWatchEvent.Kind.Modified
                        StandardWatchEventKinds.ENTRY_DELETE -> KWatchEvent.Kind.Deleted
                        else -> continue
                    }
                    send(KWatchEvent(File(dir, (event.context() as Path).toString()), kind))
                }
                key.reset()
            }
        }
    }
}
