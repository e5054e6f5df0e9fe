/*
 * Values handed to postEvent, which the subclass's handleEvent handles and which are then passed
 * on to every JobListener.
 */
package driver;

/**
 * Events that drive a research's state machine, from the dongle, the service and the pages.
 */
public enum ResearchEvent {
    ChargerPluggedIn,
    AttachedToView,
    PresentationDataDelayStarted,
    ExpectPresentationDataDelay,
    DataDelayFinished,
    StartedSaving,
    ResearchStored,
    ResetResearch,
    GotMinDuration,
    GotMaxDuration,
    DisconnectedBroadcast,
    ResearchFragmentStopped,
    ResearchServiceAbandoned,
    DongleStartedScanning,
    DongleStoppedScanning,
    IncompatibleDevice
}
