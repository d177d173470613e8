// Stand-in for Realm (io.realm): the served Realm needs a native library and a build-time
// transformer that cannot run here. This keeps objects in memory for the life of the process,
// with the queries, transactions, live results and change streams that the app calls.
package io.realm

import android.content.Context
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)

    fun executeTransaction(transaction: Transaction) {
        transaction.execute(this)
        changes.onNext(Unit)
    }

    /** Inserts the object, or copies its fields into the stored one with the same id. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        version++
        val rows = table(obj.javaClass)
        val id = fields(obj.javaClass).firstOrNull { it.name == "id" }
        @Suppress("UNCHECKED_CAST")
        val stored = id?.let { f -> rows.firstOrNull { f.get(it) == f.get(obj) } } as E?
        if (stored == null) {
            rows.add(obj)
            return obj
        }
        fields(obj.javaClass).forEach { it.set(stored, it.get(obj)) }
        return stored
    }

    fun close() {}

    companion object {
        private val tables = HashMap<Class<*>, MutableList<RealmObject>>()
        internal val changes: PublishSubject<Unit> = PublishSubject.create()

        /** Counts the writes, so that results are read again only after one. */
        internal var version = 0

        /** Starts the store of this process empty. */
        @JvmStatic
        fun init(context: Context) {
            tables.clear()
            version++
        }

        @JvmStatic
        fun getDefaultInstance() = Realm()

        internal fun table(clazz: Class<*>) = tables.getOrPut(clazz) { ArrayList() }

        internal fun fields(clazz: Class<*>): List<Field> =
            clazz.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }

        internal fun value(obj: Any, name: String): Any? = fields(obj.javaClass).first { it.name == name }.get(obj)
    }
}

class RealmQuery<E : RealmObject>(private val clazz: Class<E>) {
    private val filters = ArrayList<(E) -> Boolean>()
    private var sortField: String? = null

    fun equalTo(field: String, value: String?) = apply { filters.add { Realm.value(it, field) == value } }

    fun notEqualTo(field: String, value: String?) = apply { filters.add { Realm.value(it, field) != value } }

    fun sort(field: String) = apply { sortField = field }

    @Suppress("UNCHECKED_CAST")
    private fun run(): List<E> {
        val rows = (Realm.table(clazz) as List<E>).filter { row -> filters.all { it(row) } }
        return sortField?.let { f -> rows.sortedWith(compareBy { Realm.value(it, f) as Comparable<Any>? }) } ?: rows
    }

    /** Live results: they are read again after every write. */
    fun findAll() = RealmResults { run() }

    fun findFirst(): E? = run().firstOrNull()
}

class RealmResults<E : RealmObject> internal constructor(private val query: () -> List<E>) : AbstractList<E>() {
    private var rows = emptyList<E>()
    private var readAt = -1

    private fun rows(): List<E> {
        if (readAt != Realm.version) {
            rows = query()
            readAt = Realm.version
        }
        return rows
    }

    override val size get() = rows().size
    override fun get(index: Int) = rows()[index]

    /** Emits these results now and after every transaction. */
    fun asFlowable(): Flowable<RealmResults<E>> =
        Realm.changes.startWith(Unit).map { this }.toFlowable(BackpressureStrategy.LATEST)
}

open class RealmList<E> : ArrayList<E>()

open class RealmObject {
    companion object {
        /** Emits the object now and after every transaction, as it then stands. */
        @JvmStatic
        fun <E : RealmObject> asFlowable(obj: E): Flowable<E> =
            Realm.changes.startWith(Unit).map { obj }.toFlowable(BackpressureStrategy.LATEST)

        @JvmStatic
        fun isLoaded(obj: RealmObject) = true
    }
}
