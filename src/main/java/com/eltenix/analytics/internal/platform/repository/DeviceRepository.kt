/*
 * Groups the platform constants, the context-backed Android API and the udid provider so
 * RepositoryProvider can build them once and DeviceInfoGateway can read them together.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextApi
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdidProvider

class DeviceRepository(
    val androidConstants: AndroidConstants,
    val androidContextAPI: AndroidContextApi,
    val elteNixUdid: ElteNixUdidProvider
)
