package app.renlera.sdk.init.model

/**
 * Settings of a channel, carried by InitConfig.
 */
class ChannelSettings
