package com.lanmevia.sdk.business

import com.lanmevia.sdk.helper.ResourceHelper

/**
 * Builds the [SdkConfig] from the application's manifest `<meta-data>` (unset values give their
 * default):
 *
 * - `lanmevia_res_app_id`, `lanmevia_res_app_name`: the app's id and name on the backend.
 * - `lanmevia_res_salt`: salt of the encoded uid.
 * - `lanmevia_res_auto_start`: `1` inits and logs in when the activity is created. Default off.
 * - `lanmevia_res_login_mode`: login mode number. Default 0 (client logic).
 * - `lanmevia_res_login_types`: login types joined by ",", e.g. `gg,fb,guest`. Default none.
 * - `lanmevia_res_login_close_button`: `1` shows the login dialog's close button. Default off.
 * - `lanmevia_res_login_cancel`: `1` shows the login button dialog's cancel button. Default off.
 */
object SdkConfigFactory {
    fun create(): SdkConfig = SdkConfig(
        appId = ResourceHelper.getMetaData("lanmevia_res_app_id"),
        appName = ResourceHelper.getMetaData("lanmevia_res_app_name"),
        salt = ResourceHelper.getMetaData("lanmevia_res_salt"),
        isAutoStart = ResourceHelper.getMetaData("lanmevia_res_auto_start") == "1",
        loginMode = ResourceHelper.getMetaData("lanmevia_res_login_mode").toIntOrNull() ?: 0,
        closeButton = ResourceHelper.getMetaData("lanmevia_res_login_close_button") == "1",
        cancelEnabled = ResourceHelper.getMetaData("lanmevia_res_login_cancel") == "1",
        loginTypes = SdkConfig.parseLoginTypes(ResourceHelper.getMetaData("lanmevia_res_login_types")),
    )
}
