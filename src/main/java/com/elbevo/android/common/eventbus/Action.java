/*
 * Enumerates the named actions for the event bus: profile and job refreshes, applicant decisions,
 * sign-in and sign-out, network and app lifecycle changes, and showing or dismissing loading
 * dialogs.
 */
package com.elbevo.android.common.eventbus;

public enum Action {
    RefreshMeProfile,
    RefreshOtherUserProfile,
    Login,
    Logout,
    VisitAsGuestUser,
    PostAsPerson,
    PostAsCompany,
    ShowPostAs,
    ShowPostAsWhenNecessary,
    ApplicantSelected,
    ApplicantRejected,
    RefreshMyJobs,
    RefreshProfileJobs,
    RefreshJobListing,
    SaveAppStateForChat,
    SaveAppInstallation,
    SaveLogoutInstallation,
    NetWorkConnected,
    NetWorkDisconnected,
    UserIpLocationAvailable,
    AppOnPause,
    AppOnStop,
    AppOnResume,

    // Dialog events
    ShowLoading,
    DismissLoading,

    // Others
    requestUserLocation,
}
