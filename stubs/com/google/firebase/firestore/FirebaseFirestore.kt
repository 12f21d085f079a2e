/*
 * Stand-in for the Cloud Firestore client (com.google.firebase:firebase-firestore is not served
 * here). A small in-memory document store with only the members the app calls: collections of
 * documents, set/update/delete/get, whereEqualTo, orderBy with limit, and snapshot listeners
 * that receive document changes (ADDED/MODIFIED/REMOVED) on the main thread after every write.
 * Tasks are the real play-services-tasks ones.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFirestore private constructor() {
    /** collection path -> document id -> fields, in insertion order. */
    private val store = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<Query.Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Always an instance in this stub, whereas Firestore gives null when the persistent cache is
     * not enabled.
     */
    val persistentCacheIndexManager: PersistentCacheIndexManager? = PersistentCacheIndexManager()

    /**
     * Settings are dropped in this stub, unlike Firestore, which applies them to its local cache.
     */
    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) = Unit

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Ends this instance: its listeners stop and the next getInstance() starts an empty store. */
    fun terminate(): Task<Void> = synchronized(this) {
        listeners.clear()
        if (instance === this) instance = null
        Tasks.forResult(null)
    }

    internal fun documents(collection: String): List<DocumentSnapshot> = synchronized(this) {
        store[collection].orEmpty().map { (id, data) -> DocumentSnapshot(DocumentReference(this, collection, id), data) }
    }

    internal fun read(collection: String, id: String): Map<String, Any?>? = synchronized(this) { store[collection]?.get(id) }

    internal fun write(collection: String, id: String, data: Map<String, Any?>?) = synchronized(this) {
        val documents = store.getOrPut(collection) { LinkedHashMap() }
        if (data == null) documents.remove(id) else documents[id] = data
        listeners.filter { it.query.path == collection }.forEach { deliver(it) }
    }

    internal fun listen(listener: Query.Listener) = synchronized(this) {
        listeners += listener
        deliver(listener)
    }

    internal fun remove(listener: Query.Listener) = synchronized(this) { listeners.remove(listener) }

    /** Diffs the query's result against what the listener saw last and posts the snapshot. */
    private fun deliver(listener: Query.Listener) {
        val result = listener.query.run(documents(listener.query.path))
        val before = listener.seen
        val changes = mutableListOf<DocumentChange>()
        for (doc in result) {
            val old = before[doc.id]
            if (old == null) changes += DocumentChange(doc, DocumentChange.Type.ADDED)
            else if (old.data != doc.data) changes += DocumentChange(doc, DocumentChange.Type.MODIFIED)
        }
        val ids = result.map { it.id }.toSet()
        before.values.filter { it.id !in ids }.forEach { changes += DocumentChange(it, DocumentChange.Type.REMOVED) }
        val first = !listener.started
        if (changes.isEmpty() && !first) return
        listener.started = true
        listener.seen = result.associateBy { it.id }
        val snapshot = QuerySnapshot(result, changes)
        mainHandler.post { if (listener in synchronized(this) { listeners.toList() }) listener.callback.onEvent(snapshot, null) }
    }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }
    }
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Listener(val query: Query, val callback: EventListener<QuerySnapshot>) {
        var started = false
        var seen: Map<String, DocumentSnapshot> = emptyMap()
    }

    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), order, limit)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(firestore, path, filters, field to direction, limit)

    fun limit(limit: Long) = Query(firestore, path, filters, order, limit)

    internal fun run(documents: List<DocumentSnapshot>): List<DocumentSnapshot> {
        var result = documents.filter { doc -> filters.all { (field, value) -> doc.data[field] == value } }
        if (order != null) {
            // Documents missing the order field stay in and sort first here, whereas Firestore's
            // orderBy leaves them out of the result.
            val comparator = compareBy<DocumentSnapshot, Comparable<Any>?>(nullsFirst()) {
                @Suppress("UNCHECKED_CAST")
                it.data[order.first] as Comparable<Any>?
            }
            result = result.sortedWith(if (order.second == Direction.DESCENDING) comparator.reversed() else comparator)
        }
        return if (limit != null) result.take(limit.toInt()) else result
    }

    /**
     * The task is already complete when returned here, while Firestore's get() completes later.
     */
    fun get(): Task<QuerySnapshot> {
        val result = run(firestore.documents(path))
        return Tasks.forResult(QuerySnapshot(result, result.map { DocumentChange(it, DocumentChange.Type.ADDED) }))
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registration = Listener(this, listener)
        firestore.listen(registration)
        return ListenerRegistration { firestore.remove(registration) }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, path, documentPath)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    /** Stores a map as it is, or an object's properties (its getters) as fields. */
    fun set(data: Any): Task<Void> {
        firestore.write(collection, id, toFields(data))
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> {
        val current = firestore.read(collection, id)
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $collection/$id"))
        // A dotted field name becomes one top-level key here, whereas Firestore's update reads it
        // as a path into nested maps.
        firestore.write(collection, id, current + (field to value))
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        firestore.write(collection, id, null)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(collection, id)))

    /**
     * Only get-prefixed methods become fields, and nested objects are stored as the objects
     * themselves. Firestore's mapper also reads is-prefixed boolean getters and public fields, and
     * turns nested objects into maps.
     */
    private fun toFields(data: Any): Map<String, Any?> {
        if (data is Map<*, *>) return data.entries.associate { it.key.toString() to it.value }
        return data.javaClass.methods
            .filter { it.parameterCount == 0 && it.name.startsWith("get") && it.name != "getClass" }
            .associate { it.name.removePrefix("get").replaceFirstChar(Char::lowercaseChar) to it.invoke(data) }
    }
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    internal val data: Map<String, Any?> get() = fields.orEmpty()
    val id: String get() = reference.id

    fun exists() = fields != null
    fun getString(field: String) = data[field] as String?
    fun getLong(field: String) = (data[field] as Number?)?.toLong()
    fun getDouble(field: String) = (data[field] as Number?)?.toDouble()
}

class QueryDocumentSnapshot internal constructor(snapshot: DocumentSnapshot) : DocumentSnapshot(snapshot.reference, snapshot.data)

class DocumentChange internal constructor(snapshot: DocumentSnapshot, val type: Type) {
    enum class Type { ADDED, MODIFIED, REMOVED }

    val document = QueryDocumentSnapshot(snapshot)
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>) {
    val isEmpty: Boolean get() = documents.isEmpty()
    /** This in-memory store is the server itself, so no snapshot comes from a local cache. */
    val metadata = SnapshotMetadata(isFromCache = false)
    fun size() = documents.size
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)

interface LocalCacheSettings

class PersistentCacheSettings private constructor(val sizeBytes: Long) : LocalCacheSettings {
    class Builder {
        private var sizeBytes = 100L * 1024 * 1024
        fun setSizeBytes(sizeBytes: Long) = apply { this.sizeBytes = sizeBytes }
        fun build() = PersistentCacheSettings(sizeBytes)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings?) {
    class Builder {
        private var cacheSettings: LocalCacheSettings? = null
        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cacheSettings = settings }
        fun build() = FirebaseFirestoreSettings(cacheSettings)
    }
}

class PersistentCacheIndexManager {
    /**
     * Does nothing in this stub; Firestore turns on automatic index creation for the local cache.
     */
    fun enableIndexAutoCreation() = Unit
}
