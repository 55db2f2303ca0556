/*
 * Describes one ad type with its platform and loaders. isEnabled reads init config keyed by
 * typeName. A default-on type is off only when ad_<type>_disable is "1", and a default-off type is
 * on only when ad_<type>_enable is "1".
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.init.RemoteConfigManager
import com.lanmevia.sdk.common.LogConfig

abstract class AdType {
    abstract val platform: AdPlatform
    abstract val loader: AdLoader?
    abstract val showLoader: AdLoader?
    open val isDefaultEnabled = false
    open val typeName = LogConfig.defaultTypeName()
    fun isEnabled(): Boolean {
        return if (isDefaultEnabled) {
            RemoteConfigManager.getConfig("ad_${typeName}_disable") != "1"
        } else {
            RemoteConfigManager.getConfig("ad_${typeName}_enable") == "1"
        }
    }
    open  fun configure(configGet: (key:String)->String){}

    abstract fun preload(supplement: Int)

}
