/*
 * Holds the Google advertising source that RepositoryProvider creates lazily and DeviceInfoGateway
 * queries.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.google.GoogleAdvertisingSource

class GoogleAdvertisingHolder(val googleAdvertising: GoogleAdvertisingSource)
