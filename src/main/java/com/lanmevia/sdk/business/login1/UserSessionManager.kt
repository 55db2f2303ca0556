/*
 * Keeps at most one signed-in user in memory and mirrors its JSON in a key-value store under a key
 * scoped to the current log session id. Every change to the cache or the store happens inside
 * synchronized(this). storeUser merges into or replaces the cached user, runIfUserMatches edits it
 * in place, and clearUser drops both copies.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.common.LogConfig
import kotlinx.atomicfu.atomic

internal class UserSessionManager() :
    UserStore {

    private val storageKey =
        "user_${LogConfig.Session.getId()}"

    override fun storeUser(
        data: PlatformUserSelfData,
        update: Boolean,
    ): RemoteLoginUser? {
        return if (!update) {
            synchronized(this) {
                // Reloads the stored copy first, replacing any cached user, so the uid check and
                // merge work against the persisted state.
                loadUserFromStorage()

                var result = cachedUser.value

                // Same uid: tokens and profile are merged into the existing user, and the merged
                // data is saved. A different or missing user is replaced outright.
                if(result?.userId == data.uid) {
                    PlatformUserSelfData.copyFrom(result, data)
                    KeyValueStore.getInstance()!!.putString(
                        storageKey, result.data.toString()
                    )
                } else {
                    result =
                        LoginFactory.LoginSupport.createUser(
                            data,
                        )
                    cachedUser.value = result

                    KeyValueStore.getInstance()!!.putString(
                        storageKey,
                        data.toString()
                    )
                }

                result
            }
        } else {
            synchronized(this) {
                val user = LoginFactory.LoginSupport.createUser(
                    data,
                )
                cachedUser.value = user

                KeyValueStore.getInstance()!!.putString(
                    storageKey,
                    data.toString()
                )

                user
            }
        }
    }

    override fun getCurrentUser(): RemoteLoginUser? {
        // Double-checked: the lock is taken only while nothing is cached, and the second check
        // keeps a thread from reloading after another one has filled the cache.
        if (cachedUser.value == null) {
            synchronized(this) {
                if (cachedUser.value == null) {
                    loadUserFromStorage()
                }
            }
        }

        return cachedUser.value
    }

    private fun loadUserFromStorage() {
        val repoData = PrefsProvider.get(KeyValueStore.Companion)
            .getString(storageKey)
        // A missing or empty entry, or JSON that fromJson rejects, leaves the cache unchanged.
        if (repoData.isNullOrEmpty()) {
            return
        }

        val selfData =
            PlatformUserSelfData.fromJson(repoData)
                ?: return

        cachedUser.value =
            LoginFactory.LoginSupport.createUser(
                selfData,
            )
    }

    override fun runIfUserMatches(
        uid: String,
        fn: (RemoteLoginUser) -> Unit
    ): Boolean {
        synchronized(this) {
            val result = cachedUser.value

            if (result != null && result.userId == uid) {
                // fn runs under the lock, so its changes to result.data are saved before another
                // store call can see or overwrite them.
                fn(result)

                KeyValueStore.getInstance()!!.putString(
                    storageKey, result.data.toString()
                )

                return true
            } else {
                return false
            }
        }
    }

    override fun clearUser() {
        synchronized(this) {
            cachedUser.value = null
            KeyValueStore.getInstance()!!.remove(storageKey)
        }
    }

    private val cachedUser =
        atomic<RemoteLoginUser?>(null)

}
