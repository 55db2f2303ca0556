package com.lanmevia.sdk.common

import com.lanmevia.sdk.helper.ResourceHelper

/**
 * The SDK's settings, read from the application's manifest `<meta-data>` each time they are asked
 * for (an unset value gives its default):
 *
 * - `lanmevia_res_host`: backend host suffix, e.g. `api.example.com` or `127.0.0.1:8080`; URLs
 *   are `{scheme}://[{prefix}-]{host}{path}`. Default empty (no backend).
 * - `lanmevia_res_common_value_two`, `lanmevia_res_common_value_three`: the second and third
 *   common values. Default empty.
 * - `lanmevia_res_api_domain`: domain of the remote config API, when it differs from the host.
 *   Default empty.
 * - `lanmevia_res_api_domain_group`: domain group sent with a remote config request made to
 *   `lanmevia_res_api_domain`. Default empty.
 * - `lanmevia_res_sdk_version`: the SDK's version, reported as sdkv. Default empty.
 * - `lanmevia_res_log_tag`: Logcat tag of every SDK line. Default `LanmeviaSDK`.
 * - `lanmevia_res_unity_object`: Unity GameObject that receives ad callbacks. Default
 *   `LanmeviaSDK`.
 * - `lanmevia_res_channel`: distribution channel, e.g. `dmm`. Default empty.
 * - `lanmevia_res_debug`: `1` turns debug mode on (uids get the `f:` prefix). Default off.
 * - `lanmevia_res_debug_push_admin_url`: URL that push data is copied to for debugging. Default
 *   empty (not copied).
 * - `lanmevia_res_session_id`: id that scopes the stored login user. Default empty.
 */
object LogConfig {
    /** Name of an ad loader that does not name itself. */
    const val defaultLoaderName = "default"

    val hostSuffix: String get() = ResourceHelper.getMetaData("lanmevia_res_host")
    val commonValueTwo: String get() = ResourceHelper.getMetaData("lanmevia_res_common_value_two")
    val commonValueThree: String
        get() = ResourceHelper.getMetaData("lanmevia_res_common_value_three")

    val apiDomain: String get() = ResourceHelper.getMetaData("lanmevia_res_api_domain")
    val apiDomainGroup: String get() = ResourceHelper.getMetaData("lanmevia_res_api_domain_group")

    val sdkVersion: String get() = ResourceHelper.getMetaData("lanmevia_res_sdk_version")

    val tag: String
        get() = ResourceHelper.getMetaData("lanmevia_res_log_tag").ifEmpty { "LanmeviaSDK" }

    val unityObjectName: String
        get() = ResourceHelper.getMetaData("lanmevia_res_unity_object").ifEmpty { "LanmeviaSDK" }

    val channel: String get() = ResourceHelper.getMetaData("lanmevia_res_channel")

    val debugEnabled: Boolean get() = ResourceHelper.getMetaData("lanmevia_res_debug") == "1"

    val debugPushAdminUrl: String
        get() = ResourceHelper.getMetaData("lanmevia_res_debug_push_admin_url")

    /** Type name of an ad type that does not name itself. */
    fun defaultTypeName(): String = "default"

    object Session {
        fun getId(): String = ResourceHelper.getMetaData("lanmevia_res_session_id")
    }
}
