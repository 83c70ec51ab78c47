/*
 * Creates the repositories and Play-service wrappers from one Context. Each is built on first
 * access and then shared by every reader of this provider, such as DeviceInfoGateway.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplicationInfo
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextApi
import com.eltenix.analytics.internal.platform.repository.google.GoogleAdvertisingSource
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdidProvider

class RepositoryProvider(val context: Context) {

    /**
     * PUBLICATION mode lets concurrent first reads each run the initializer, and only the first
     * stored value is kept. These constructors may therefore run more than once, with the extra
     * instances discarded.
     */
    val applicationRepositoryLazy: Lazy<ApplicationRepository> =
        lazy(LazyThreadSafetyMode.PUBLICATION) { ApplicationRepository(AndroidApplicationInfo(context)) }

    val applicationRepository: ApplicationRepository
        get() = applicationRepositoryLazy.value

    val repositoryLazy: Lazy<DeviceRepository> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceRepository(
            androidConstants = AndroidConstants(),
            androidContextAPI = AndroidContextApi(context),
            elteNixUdid = ElteNixUdidProvider()
        )
    }

    val deviceRepository: DeviceRepository
        get() = repositoryLazy.value

    val googleAdvertisingLazy: Lazy<GoogleAdvertisingHolder> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleAdvertisingHolder(GoogleAdvertisingSource(context))
    }

    /**
     * Builds one registry and client per provider, so every caller shares the registry's single
     * stored listener, and a later registration replaces an earlier one.
     */
    val referrerRegistryLazy: Lazy<PlayInstallReferrerRegistry> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        val client = InstallReferrerClient(context)
        PlayInstallReferrerRegistry(client)
    }
}
