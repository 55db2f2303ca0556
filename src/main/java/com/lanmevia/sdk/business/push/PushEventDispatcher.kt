/*
 * Fans one push event out to every push channel, passing the same parameter map to each. The
 * channel list is fetched once, when the object is first used, and is reused for every dispatch.
 * Each channel's call is wrapped separately, so a channel that throws is logged and the others
 * still run.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.common.logger.Logger2

// 推送：负责把推送事件和参数分发到各推送渠道。
object PushEventDispatcher {
    private val handlers = PushSender.getPushChannels()
    fun dispatch(event: PushEventType, map: Map<PushParamKey, Any>){
        // Event types other than these four are ignored.
        when(event) {
            PushEventType.Reg -> handlers.forEach {
                try{
                    it.register(map)
                }catch (t: Throwable){
                    Logger2.error(t){"pushReg_error"}
                }
            }
             PushEventType.Login ->  handlers.forEach {
                 try{
                     it.login(map)
                 }catch (t: Throwable){
                     Logger2.error(t){"pushLogin_error"}
                 }
             }
            PushEventType.AdRevenue -> handlers.forEach {
                try {
                    it.adRevenue(map)
                }catch (t: Throwable){
                    Logger2.error(t){"pushAdRevenue_error"}
                }
            }
            PushEventType.AdClick -> handlers.forEach {
                try {
                    it.adClick(map)
                }catch (t: Throwable){
                    Logger2.error(t){"pushAdClick_error"}
                }
            }
            else -> {

            }
        }
    }
}
