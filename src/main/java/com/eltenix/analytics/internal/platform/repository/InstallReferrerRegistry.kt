/*
 * Lets a caller register either for install-referrer results or for connection failures;
 * PlayInstallReferrerRegistry implements both against the Play install-referrer client.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerErrorListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerListener

interface InstallReferrerRegistry {
    fun setInstallReferrerListener(installReferrerListener: InstallReferrerListener)
    fun setInstallReferrerErrorListener(installReferrerListener: InstallReferrerErrorListener)
}
