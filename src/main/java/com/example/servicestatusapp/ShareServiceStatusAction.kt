/*
 * Zero-argument click handler that captures a context, a service and a consensus and forwards all
 * three to shareServiceStatus when invoked.
 */
package com.example.servicestatusapp

import android.content.Context

internal class ShareServiceStatusAction(
    private val context: Context,
    private val service: Service,
    private val consensus: ServiceStatusConsensus,
) : () -> Unit {
    override fun invoke() {
        shareServiceStatus(context, service, consensus)
    }

}
