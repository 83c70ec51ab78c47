/*
 * Bridges the install-referrer client's callbacks to one stored InstallReferrerListener, wrapping
 * each callback in an InstallReferrerResult. setInstallReferrerListener stores the listener and
 * then starts a connection. setInstallReferrerErrorListener requests a connection whose callbacks
 * go to whatever listener was stored earlier. Exceptions thrown while connecting are turned into
 * results or error-listener calls instead of escaping.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerClient
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerClientCallback
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerErrorListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerResult

class PlayInstallReferrerRegistry(val referrerClient: InstallReferrerClient) : InstallReferrerRegistry {

    /**
     * Only one listener is held at a time: each setInstallReferrerListener call replaces it, and
     * any callback that arrives while it is null is dropped.
     */
    var listener: InstallReferrerListener? = null

    val referrerCallback = object : InstallReferrerClientCallback {
        override fun onReferrerDetails(
            installReferrer: String,
            isInstant: Boolean,
            referrerClickTimeMs: Long,
            installBeginTimeMs: Long
        ) {
            listener?.onResult(
                InstallReferrerResult.ReferrerDetails(
                    installReferrer = installReferrer,
                    isInstant = isInstant,
                    referrerClickTime = referrerClickTimeMs,
                    installBegin = installBeginTimeMs
                )
            )
        }

        override fun onReferrerUnavailable() {
            listener?.onResult(InstallReferrerResult.ReferrerUnavailable)
        }

        override fun onServiceDisconnected() {
            listener?.onResult(InstallReferrerResult.ReferrerServiceDisconnected)
        }

        override fun onRetry() {
            listener?.onRetry()
        }

        override fun onUnknownError() {
            listener?.onResult(InstallReferrerResult.ReferrerUnknownError)
        }
    }


    override fun setInstallReferrerListener(installReferrerListener: InstallReferrerListener) {
        try {
            // The listener is stored before connecting so that callbacks fired during
            // startConnection reach it. NoClassDefFoundError is an Error, not an Exception, so it
            // needs its own clause. The specific clauses must stay ahead of the generic Exception
            // clause, or they would never match.
            this.listener = installReferrerListener
            referrerClient.startConnection(referrerCallback)
        } catch (e: SecurityException) {
            installReferrerListener.onResult(InstallReferrerResult.ReferrerSecurityDenied)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.onResult(InstallReferrerResult.ReferrerServiceNotFound)
        } catch (e: DeadObjectException) {
            installReferrerListener.onResult(InstallReferrerResult.ReferrerDeadObject)
        } catch (e: Exception) {
            installReferrerListener.onResult(InstallReferrerResult.ReferrerUnknownError)
        }

    }

    override fun setInstallReferrerErrorListener(installReferrerListener: InstallReferrerErrorListener) {
        try {
            // The error listener is not stored: it only hears about failures thrown synchronously
            // from this call. DeadObjectException and any other exception both map to
            // handleConnectionError.
            referrerClient.requestConnection(referrerCallback)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.handleMissingService()
        } catch (e: DeadObjectException) {
            installReferrerListener.handleConnectionError()
        } catch (e: Exception) {
            installReferrerListener.handleConnectionError()
        }
    }
}
