// Stand-in for the Firebase Realtime Database client, which is not served and talks to a server:
// one in-memory tree per process. Children sort by key, and push keys sort in the order they are made.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    internal val root = TreeMap<String, Any?>()
    internal var pushCount = 0L

    fun getReference(path: String) = DatabaseReference(this, emptyList()).child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + pathString.split("/").filter { it.isNotEmpty() })

    fun push() = child("%016d".format(++database.pushCount))

    fun setValue(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val parent = path.dropLast(1).fold(database.root) { node, name ->
            node.getOrPut(name) { TreeMap<String, Any?>() } as TreeMap<String, Any?>
        }
        // Removing the last child leaves an empty map, so the parent still exists here, whereas
        // Firebase drops a node that has no children.
        if (value == null) parent.remove(path.last()) else parent[path.last()] = value
    }

    fun get() = Task(DataSnapshot(database.root).child(path.joinToString("/")))
}

class DataSnapshot internal constructor(private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.value) } ?: emptyList()

    fun exists() = value != null

    fun child(path: String) =
        DataSnapshot(path.split("/").filter { it.isNotEmpty() }.fold(value) { node, name -> (node as? Map<*, *>)?.get(name) })

    fun <T> getValue(valueType: Class<T>): T? = valueType.cast(value)
}
