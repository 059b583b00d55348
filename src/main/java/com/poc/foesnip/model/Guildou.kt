package com.poc.foesnip.model

import com.google.gson.JsonParser
import com.poc.foesnip.ServerSettings
import com.poc.foesnip.database.WORLD_ENUM
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * A player's account on one world, as the stats site knows it. An entry with no name or world
 * stands for a world whose search failed.
 */
class Guildou(
    val name: String? = null,
    val playerId: Long = -1,
    val world: String? = null,
    val guildId: Long? = null
) {
    fun isFilled(): Boolean = name != null && world != null

    companion object {
        fun getIndexFromWorldLetter(c: Char): Int =
            WORLD_ENUM.valueOf(c.uppercaseChar().toString()).worldIndex

        /**
         * Searches the name on every world at once. When a world fails, an unfilled entry comes
         * first.
         */
        fun searchPlayerAllWorldParallel(name: String): List<Guildou> {
            val executor = Executors.newFixedThreadPool(WORLD_ENUM.values().size)
            try {
                val futures = WORLD_ENUM.values().map { world ->
                    executor.submit(Callable { searchPlayer(world, name) })
                }
                val result = mutableListOf<Guildou>()
                var failed = false
                for (future in futures) {
                    try {
                        result.addAll(future.get())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failed = true
                    }
                }
                if (failed) {
                    result.add(0, Guildou())
                }
                return result
            } finally {
                executor.shutdown()
            }
        }

        private fun searchPlayer(world: WORLD_ENUM, name: String): List<Guildou> {
            val url = URL("${ServerSettings.statsSite}/FR${world.worldIndex}/Player/Search?name=${URLEncoder.encode(name, "UTF-8")}")
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", "foesnip")
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("${world.name}: HTTP ${connection.responseCode}")
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                return JsonParser.parseString(body).asJsonArray.map {
                    val hit = it.asJsonObject
                    val guildId = hit.get("guildId")
                    Guildou(
                        hit.get("name").asString,
                        hit.get("playerId").asLong,
                        world.name,
                        if (guildId == null || guildId.isJsonNull) null else guildId.asLong
                    )
                }
            } finally {
                connection.disconnect()
            }
        }
    }
}
