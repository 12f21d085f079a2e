/*
 * Action that binds a context, a service and its status consensus, then passes them unchanged to
 * shareServiceStatus.
 */
package com.example.servicestatusapp

import android.content.Context

internal class ShareServiceAction(
    private val context: Context,
    private val service: Service,
    private val consensus: ServiceStatusConsensus
) : Function0<Unit> {
    override fun invoke() {
        shareServiceStatus(context, service, consensus)
    }
}
