/*
 * The game's leaderboards, kept by the backend. The game first says how many rows a query of each
 * board type returns (LeaderboardQueryInit); queries wait until it has. Scores and the player's
 * leaderboard profile (name, avatar) go to the backend for the signed-in user. A query asks for
 * the top rows of a board in the direction wanted and ranks them: by default high scores come
 * first, with up low scores do; equal scores share a rank and the next rank skips accordingly
 * (scores 9, 9, 7 rank 1, 1, 3).
 *
 * Requests are form POSTs to the player's regional host with appid, uid and token:
 *   /sdk/api/lb/score  score             -> {"ret": 1}
 *   /sdk/api/lb/user   name, avatar      -> {"ret": 1}
 *   /sdk/api/lb/query  type (global|region), size, order (desc|asc)
 *                      -> {"ret": 1, "content": [{"uid", "name", "avatar", "score"}, ...]}
 */
package com.lanmevia.sdk.business.leaderboard

import com.lanmevia.sdk.Lanmevia_DataLbQuery
import com.lanmevia.sdk.Lanmevia_LbQueryInitOptions
import com.lanmevia.sdk.Lanmevia_LbUserUpdateOptions
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.getArray
import com.lanmevia.sdk.common.util.getLong
import com.lanmevia.sdk.common.util.getString
import kotlinx.serialization.json.JsonObject

class LeaderboardModule : EventModule {
    /** Rows per query of each board type, as the game set them. Main thread only. */
    private val sizes = HashMap<Lanmevia_LbQueryInitOptions.Type, Int>()

    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.LeaderboardQueryInit.ordinal, ::callQueryInit),
        EventBinding(BusinessEvent.LeaderboardScore.ordinal, ::callScore)
            .dependsOn(BusinessEvent.Login.ordinal),
        EventBinding(BusinessEvent.LeaderboardUserUpdate.ordinal, ::callUserUpdate)
            .dependsOn(BusinessEvent.Login.ordinal),
        EventBinding(BusinessEvent.LeaderboardQuery.ordinal, ::callQuery)
            .dependsOn(BusinessEvent.Login.ordinal, BusinessEvent.LeaderboardQueryInit.ordinal),
    )

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun registerEvents(queue: EventQueue) {}

    private fun callQueryInit(id: Int, options: Lanmevia_LbQueryInitOptions, ctx: EventHandlerContext) {
        logger.debug { "callQueryInit,type=${options.type},size=${options.size}" }
        sizes[options.type] = options.size
        ctx.bus.dispatch(intArrayOf(id))
    }

    private fun callScore(id: Int, score: Int, ctx: EventHandlerContext) {
        send(SCORE_PATH, mapOf("score" to score)) { error, _ ->
            if (error != null) logger.error(error) { "score fail,score=$score" }
        }
    }

    private fun callUserUpdate(id: Int, options: Lanmevia_LbUserUpdateOptions, ctx: EventHandlerContext) {
        send(USER_PATH, mapOf("name" to options.name, "avatar" to options.avatar)) { error, _ ->
            if (error != null) {
                logger.error(error) { "user update fail" }
                EventBus.post(id, 0, LoginError.Fail.ordinal)
            } else {
                EventBus.post(id, 1, LoginError.Success.ordinal)
            }
        }
    }

    /** [query] is the board type and up: whether low scores rank first. */
    private fun callQuery(
        id: Int,
        query: Pair<Lanmevia_LbQueryInitOptions.Type, Boolean>,
        ctx: EventHandlerContext,
    ) {
        val (type, up) = query
        val size = sizes[type]
        if (size == null) {
            logger.warning { "query,type $type not initialized" }
            EventBus.post(id, 0, LoginError.NotReady.ordinal, emptyList<Lanmevia_DataLbQuery>())
            return
        }
        val params = mapOf("type" to type.name, "size" to size, "order" to if (up) "asc" else "desc")
        send(QUERY_PATH, params) { error, json ->
            val rows = json?.getArray("content")
            if (error != null || rows == null) {
                logger.error(error) { "query fail,type=$type" }
                EventBus.post(id, 0, LoginError.Fail.ordinal, emptyList<Lanmevia_DataLbQuery>())
            } else {
                EventBus.post(id, 1, LoginError.Success.ordinal, rank(rows.filterIsInstance<JsonObject>(), up))
            }
        }
    }

    /**
     * POSTs [params] with the player's appid, uid and token to [path] on the player's host.
     * [callback] gets the error, or the response's JSON when its ret is 1.
     */
    private fun send(path: String, params: Map<String, Any?>, callback: (Throwable?, JsonObject?) -> Unit) {
        val session = SdkRuntime.loginManager
        val all = mapOf(
            "appid" to SdkRuntime.manager.appId,
            "uid" to session.getUid(),
            "token" to session.getUserToken(),
        ) + params
        HttpClient.send(HttpRequest("POST", SdkRuntime.buildUserUrl(path)), all, RETRY_TIMES) { error, response, _ ->
            val json = response?.json()
            when {
                error != null -> callback(error, null)
                json?.getLong("ret") != 1L -> callback(IllegalStateException("ret not 1,body=${response?.body}"), null)
                else -> callback(null, json)
            }
        }
    }

    companion object {
        private val logger = TaggedLogger(LeaderboardModule::class)

        const val SCORE_PATH = "/sdk/api/lb/score"
        const val USER_PATH = "/sdk/api/lb/user"
        const val QUERY_PATH = "/sdk/api/lb/query"
        private const val RETRY_TIMES = 2

        /**
         * The rows sorted by score, high first or with [up] low first, each with its rank: one
         * more than the number of rows that beat it, so equal scores share a rank.
         */
        internal fun rank(rows: List<JsonObject>, up: Boolean): List<Lanmevia_DataLbQuery> {
            val scored = rows.map { it to (it.getLong("score") ?: 0L).toInt() }
            val sorted = if (up) scored.sortedBy { it.second } else scored.sortedByDescending { it.second }
            var rank = 0
            return sorted.mapIndexed { i, (row, score) ->
                if (i == 0 || score != sorted[i - 1].second) rank = i + 1
                Lanmevia_DataLbQuery(
                    rank = rank,
                    uid = row.getString("uid") ?: "",
                    name = row.getString("name") ?: "",
                    avatar = row.getString("avatar") ?: "",
                    score = score,
                )
            }
        }
    }
}
