/*
 * Room queries that read day_ressource rows newer than a timestamp and write batches of them
 * through RxJava types.
 */
package com.poc.foesnip.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface RessourceDao {

    /**
     * The window is set only by `since`, not by the method name, and the comparison is strict.
     */
    @Query("SELECT * FROM day_ressource WHERE at  > :since and world = :world")
    fun getLoggedForLast24h(world : String, since: Long) : Single<List<Ressource>>

    @Query("SELECT * FROM day_ressource WHERE at  > :since")
    fun getLoggedForLast24hAllWorld(since: Long) : Single<List<Ressource>>


    /**
     * Newest rows come first.
     */
    @Query("SELECT * FROM day_ressource WHERE at  > :since order by at desc")
    fun getLast21Days(since: Long) : Single<List<Ressource>>

    /**
     * A row whose uid matches an existing key replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRessources(ressources:List<Ressource>) : Completable
}
