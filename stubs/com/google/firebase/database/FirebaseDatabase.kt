// Plain stand-in for the Firebase Realtime Database (com.google.firebase.database, a hosted database):
// one JSON tree in memory; what is written is read back, and listeners hear of each write at once.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError internal constructor(val message: String) {
    override fun toString() = message
}

class DataSnapshot internal constructor(val key: String?, private val json: JsonElement?) {
    val value: Any? get() = json?.let { FirebaseDatabase.gson.fromJson(it, Any::class.java) }

    fun <T> getValue(clazz: Class<T>): T? = json?.let { FirebaseDatabase.gson.fromJson(it, clazz) }
}

class DatabaseReference internal constructor(private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    fun child(name: String) = DatabaseReference(path + name.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void?> {
        var node = FirebaseDatabase.root
        path.dropLast(1).forEach { name ->
            node = node.get(name) as? JsonObject ?: JsonObject().also { node.add(name, it) }
        }
        // Writing at the root stores nothing here, whereas the Realtime Database replaces the
        // whole tree.
        if (path.isEmpty()) return Tasks.forResult(null)
        node.add(path.last(), FirebaseDatabase.gson.toJsonTree(value))
        FirebaseDatabase.listeners.toList()
            .filter { (p, _) -> p == path.take(p.size) || path == p.take(path.size) }
            .forEach { (p, listener) -> if (FirebaseDatabase.listeners.contains(p to listener)) DatabaseReference(p).deliver(listener) }
        return Tasks.forResult(null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        FirebaseDatabase.listeners.add(path to listener)
        // The first snapshot arrives before this call returns, whereas the Realtime Database
        // delivers it later on the main thread.
        deliver(listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        FirebaseDatabase.listeners.remove(path to listener)
    }

    private fun deliver(listener: ValueEventListener) {
        var node: JsonElement? = FirebaseDatabase.root
        path.forEach { node = (node as? JsonObject)?.get(it) }
        listener.onDataChange(DataSnapshot(key, node))
    }
}

class FirebaseDatabase private constructor() {
    val reference get() = DatabaseReference(emptyList())

    companion object {
        internal val gson = Gson()
        internal val root = JsonObject()
        internal val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}
