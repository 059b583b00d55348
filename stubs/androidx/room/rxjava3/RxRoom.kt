// Stand-in for androidx.room:room-rxjava3 (not served by Maven Central here): the entry points that
// Room's generated DAO code calls for Flowable and Single queries. Written from those call sites.
package androidx.room.rxjava3

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Callable

object RxRoom {

    /** Runs the query on subscribe and again each time one of [tableNames] changes. */
    @JvmStatic
    fun <T : Any> createFlowable(
        database: RoomDatabase,
        inTransaction: Boolean,
        tableNames: Array<String>,
        callable: Callable<T>
    ): Flowable<T> {
        val scheduler = Schedulers.from(if (inTransaction) database.transactionExecutor else database.queryExecutor)
        val changes = Flowable.create<Unit>({ source ->
            val emitter = source.serialize()
            val observer = object : InvalidationTracker.Observer(tableNames) {
                override fun onInvalidated(tables: Set<String>) {
                    emitter.onNext(Unit)
                }
            }
            database.invalidationTracker.addObserver(observer)
            emitter.setCancellable { database.invalidationTracker.removeObserver(observer) }
            emitter.onNext(Unit)
        }, BackpressureStrategy.LATEST)
        return changes.subscribeOn(scheduler)
            .unsubscribeOn(scheduler)
            .observeOn(scheduler)
            .concatMapMaybe { Maybe.fromCallable(callable) }
    }

    /** Runs the query once per subscription; the callable throws [EmptyResultSetException] when no row matches. */
    @JvmStatic
    fun <T : Any> createSingle(callable: Callable<T>): Single<T> = Single.fromCallable(callable)
}
