/*
 * Builds the SDK's application, device, screen and advertising-id snapshots from the repositories
 * in RepositoryProvider. Each snapshot sits behind its own lazy, so the platform calls run only on
 * first read and the result is then reused for the gateway's lifetime. These lazies use the
 * default synchronized mode, so concurrent first reads compute each value once. If an initializer
 * throws, nothing is cached and the next read tries again.
 */
package com.eltenix.analytics.internal.platform.gateway

import com.eltenix.analytics.internal.modues.analytics.AnalyticsConstants
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.repository.RepositoryProvider
import com.eltenix.analytics.internal.platform.repository.google.AdvertisingIdOutcome
import com.eltenix.analytics.internal.platform.repository.utils.DeviceUtils
import java.util.UUID

class DeviceInfoGateway(val repositoryDI: RepositoryProvider) {

    /**
     * The first read of this value also triggers the application repository's own lazy creation in
     * RepositoryProvider, so the first caller pays for both.
     */
    val applicationDataLazy: Lazy<ApplicationData> = lazy {
        with(repositoryDI.applicationRepository.androidApplicationInfo) {
            ApplicationData(
                version = version,
                bundleId = bundleId(),
                buildNumber = buildNumber(),
                installer = installer(),
                sdkVersion = AnalyticsConstants.SDK_VERSION,
                appPlatformId = 1L,
                appWrapper = "Unity"
            )
        }
    }

    val deviceConstantsLazy: Lazy<DeviceConstants> = lazy {
        with(repositoryDI.deviceRepository) {
            // sessionId is a fresh random UUID made once here, so it stays the same for every read
            // from this gateway and is different for each new gateway instance.
            DeviceConstants(
                applicationVersion = androidContextAPI.appVersion(),
                systemVersion = androidConstants.systemVersion(),
                sessionId = UUID.randomUUID().toString(),
                rooted = DeviceUtils.isRooted(),
                language = androidContextAPI.systemLanguage(),
                macAddress = androidContextAPI.macAddress(),
                manufacturer = androidConstants.manufacturer(),
                deviceModel = androidConstants.deviceModel(),
                udid = androidContextAPI.deviceId(),
                platform = "Android",
                timezone = androidConstants.timeZoneOffsetInSeconds(),
                userAgent = androidContextAPI.userAgent()
            )
        }
    }

    val deviceResolutionLazy = lazy {
        with(repositoryDI.deviceRepository) {
            DeviceResolution(
                density = androidContextAPI.density(),
                diagInch = androidContextAPI.diagInch(),
                resolution = androidContextAPI.resolution()
            )
        }
    }

    /**
     * The lookup runs on whatever thread first reads this value. A failure outcome such as
     * CalledOnMainThread or ConnectionFailed is cached just like a success, so later reads return
     * that same failure and never retry. Reading it also forces creation of the Google advertising
     * holder.
     */
    val advertisingIdResultLazy: Lazy<AdvertisingIdResult> = lazy {
        // Translate the Google lookup outcome into the public result type
        when (val outcome = repositoryDI.googleAdvertisingLazy.value.googleAdvertising.fetchAdvertisingIdResult()) {
            is AdvertisingIdOutcome.Available ->
                AdvertisingIdResult.AdvertisingId(outcome.id, outcome.limitAdTrackingEnabled)
            is AdvertisingIdOutcome.ConnectionFailed -> AdvertisingIdResult.GooglePlayServiceConnectionFailed
            is AdvertisingIdOutcome.CalledOnMainThread -> AdvertisingIdResult.CalledOnMainThread
            is AdvertisingIdOutcome.PlayServicesNotAvailable -> AdvertisingIdResult.GooglePlayNotInstalled
            is AdvertisingIdOutcome.PlayServicesRepairable -> AdvertisingIdResult.GooglePlayRecoverableError
            is AdvertisingIdOutcome.LibraryNotFound -> AdvertisingIdResult.AdvertisingIdClientLibraryNotFound
            is AdvertisingIdOutcome.UnhandledException -> AdvertisingIdResult.UnhandledException
        }
    }
}
