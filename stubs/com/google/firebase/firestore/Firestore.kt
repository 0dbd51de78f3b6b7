// Stand-in for the Firebase library firebase-firestore (not served by any registry): an in-memory
// document database with the members the app calls. Documents live under slash paths
// ("nll_tournaments/{id}/teams/{teamId}"); get, set (whole or merged), delete and batches work on
// them at once and hand back finished play-services Tasks, so `await()` works. Stored values are
// copies, given back as Firestore gives them (whole numbers as Long, others as Double, lists, maps).
// Snapshot listeners fire once with the current data and after every later change to what they
// watch, on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

/** One database per FirebaseApp instance, so a fresh app (tests) gets an empty database. */
class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watchers = mutableListOf<Watcher<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    fun useEmulator(host: String, port: Int) {
        emulator = "$host:$port"   // nothing to connect to: the data is in memory
    }

    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {
        this.settings = settings
    }

    private var emulator: String? = null
    private var settings: FirebaseFirestoreSettings? = null

    internal fun read(path: String): Map<String, Any?>? = synchronized(docs) { docs[path]?.let(::copyMap) }

    internal fun readCollection(path: String): List<Pair<String, Map<String, Any?>>> = synchronized(docs) {
        docs.filterKeys { it.substringBeforeLast('/', "") == path }
            .map { (p, d) -> p.substringAfterLast('/') to copyMap(d) }
            .sortedBy { it.first }
    }

    /** Applies the writes together, then tells the listeners whose view changed. */
    internal fun apply(writes: List<Write>) {
        val values = writes.map { w -> w.data?.let(::normalizeMap) }   // a value it cannot store fails the whole write
        synchronized(docs) {
            writes.forEachIndexed { i, w ->
                val data = values[i]
                when {
                    data == null -> docs.remove(w.path)
                    w.merge -> docs[w.path] = merge(docs[w.path].orEmpty(), data)
                    else -> docs[w.path] = data
                }
            }
        }
        val current = synchronized(watchers) { watchers.toList() }
        current.forEach { it.changed() }
    }

    internal fun <T> watch(view: () -> Any?, snapshot: () -> T, listener: EventListener<T>): ListenerRegistration {
        val watcher = Watcher(view, snapshot, listener)
        synchronized(watchers) { watchers += watcher }
        // The first delivery is always posted: a listener that registers further listeners from
        // inside its own callback must not be re-entered before its registration returns.
        main.post { watcher.deliver(force = true) }
        return ListenerRegistration { watcher.active = false; synchronized(watchers) { watchers -= watcher } }
    }

    private inner class Watcher<T>(
        val view: () -> Any?,
        val snapshot: () -> T,
        val listener: EventListener<T>,
    ) {
        @Volatile var active = true
        private var last: Any? = null
        private var delivered = false

        fun changed() {
            if (Looper.myLooper() == Looper.getMainLooper()) deliver(force = false)
            else main.post { deliver(force = false) }
        }

        fun deliver(force: Boolean) {
            if (!active) return
            val now = view()
            if (!force && delivered && now == last) return
            last = now; delivered = true
            listener.onEvent(snapshot(), null)
        }
    }

    internal class Write(val path: String, val data: Map<String, Any?>?, val merge: Boolean)

    companion object {
        private val main by lazy { Handler(Looper.getMainLooper()) }
        private var app: FirebaseApp? = null
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        fun getInstance(): FirebaseFirestore = synchronized(this) {
            val current = FirebaseApp.getInstance()
            if (instance == null || app !== current) {
                app = current
                instance = FirebaseFirestore()
            }
            instance!!
        }

        /** Firestore's own value forms: whole numbers as Long, fractions as Double. */
        private fun normalize(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> normalizeMap(value)
            is Iterable<*> -> value.map(::normalize)
            is Array<*> -> value.map(::normalize)
            is IntArray -> value.map { it.toLong() }
            is LongArray -> value.toList()
            is DoubleArray -> value.toList()
            else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
        }

        private fun normalizeMap(map: Map<*, *>): Map<String, Any?> =
            LinkedHashMap<String, Any?>().apply { for ((k, v) in map) put(k.toString(), normalize(v)) }

        /** Merge: a non-empty map merges field by field, anything else (an empty map too) replaces. */
        private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
            val out = LinkedHashMap(old)
            for ((k, v) in new) {
                val before = out[k]
                out[k] = if (v is Map<*, *> && v.isNotEmpty() && before is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    merge(before as Map<String, Any?>, v as Map<String, Any?>)
                } else v
            }
            return out
        }

        private fun copy(value: Any?): Any? = when (value) {
            is Map<*, *> -> normalizeMap(value)
            is List<*> -> value.map(::copy)
            else -> value
        }

        private fun copyMap(map: Map<String, Any?>): Map<String, Any?> = copy(map) as Map<String, Any?>
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ db.readCollection(path) }, ::snapshot, listener)

    private fun snapshot() = QuerySnapshot(db.readCollection(path).map { (id, data) -> DocumentSnapshot(document(id), data) })
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = write(FirebaseFirestore.Write(path, asMap(data), merge = false))

    fun set(data: Any, options: SetOptions): Task<Void> = write(FirebaseFirestore.Write(path, asMap(data), options.merge))

    fun delete(): Task<Void> = write(FirebaseFirestore.Write(path, null, merge = false))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.read(path) }, ::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(this, db.read(path))

    private fun write(w: FirebaseFirestore.Write): Task<Void> {
        db.apply(listOf(w))
        return Tasks.forResult(null)
    }
}

internal fun asMap(data: Any): Map<String, Any?> =
    (data as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v }
        ?: throw IllegalArgumentException("Only maps can be written")

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id

    /** The document's fields, or null when it does not exist. */
    val data: Map<String, Any?>? get() = fields

    fun getString(field: String): String? = fields?.get(field) as? String
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun set(ref: DocumentReference, data: Any): WriteBatch = add(FirebaseFirestore.Write(ref.path, asMap(data), merge = false))

    fun set(ref: DocumentReference, data: Any, options: SetOptions): WriteBatch =
        add(FirebaseFirestore.Write(ref.path, asMap(data), options.merge))

    fun delete(ref: DocumentReference): WriteBatch = add(FirebaseFirestore.Write(ref.path, null, merge = false))

    fun commit(): Task<Void> {
        db.apply(writes.toList())
        writes.clear()
        return Tasks.forResult(null)
    }

    private fun add(w: FirebaseFirestore.Write): WriteBatch {
        writes += w
        return this
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Settings are kept but change nothing: the stand-in has only an in-memory cache. */
class FirebaseFirestoreSettings private constructor(private val localCacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cache: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cache = settings }
        fun build() = FirebaseFirestoreSettings(cache)
    }
}

interface LocalCacheSettings

class MemoryCacheSettings private constructor() : LocalCacheSettings {
    class Builder {
        fun build() = MemoryCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
