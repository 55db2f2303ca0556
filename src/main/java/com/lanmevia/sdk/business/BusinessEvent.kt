package com.lanmevia.sdk.business

/**
 * The SDK's events, numbered by ordinal on the EventBus. The lifecycle and state events come
 * first, then the calls the game makes.
 */
enum class BusinessEvent {
    OnCreate,
    OnBecomeActive,
    OnResume,
    Init,
    Login,
    CanLogout,
    SetRegion,
    FAIDReady,
    ChargeCan,
    RequestView,
    AbtestConfig,
    AbtestConfigStop,
    Logout,
    SwitchAccount,
    Link,
    Unlink,
    TransferGet,
    TransferLoad,
    TransferSave,
    ShowAccountCenter,
    PushRoleData,
    Charge,
    ChargeProducts,
    ChargeSetCallback,
    ChargeRecovery,
    ChargeFinished,
    ManageSubscriptions,
    AdRewardPreload,
    AdRewardShow,
    AdInterPreload,
    AdInterShow,
    AdAppOpenPreload,
    AdAppOpenShow,
    AdAppOpenStop,
    AdBannerInit,
    AdBannerShow,
    AdBannerHide,
    LeaderboardQueryInit,
    LeaderboardScore,
    LeaderboardUserUpdate,
    LeaderboardQuery,
    SocialShare;

    companion object {
        /** The events of the SDK itself; EventCodes numbers its own codes after them. */
        val baseEvents: List<BusinessEvent> get() = entries

        fun allEvents(): List<BusinessEvent> = entries
    }
}
