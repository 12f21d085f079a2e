/*
 * Shared pieces of the route list: a status-to-colour mapping, a nearest-terminal distance helper,
 * a plain-text share through the system chooser, and the composables for a directory row, a pinned
 * favourite card, a promotion card and two fixed notices. The composables hold no state of their
 * own. Every tap leaves through the lambdas the caller passes or through click handlers built from
 * the context, route and consensus. statusColor is the one colour source for status text and for
 * the favourite card's tint, so a status shows the same colour wherever it appears.
 */
package com.example.servicestatusapp

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Green, yellow and red, as the onboarding card explains. */
internal fun statusColor(status: FerryStatus) = when (status) {
    // The when has no else branch, so adding a FerryStatus value stops compilation until that
    // value gets a colour here.
    FerryStatus.NORMAL -> Color(0xFF2E7D32)
    FerryStatus.REDUCED -> Color(0xFFB28704)
    FerryStatus.SUSPENDED -> Color(0xFFC62828)
}

/** Distance in metres from the point to the nearer terminal; null without a point. */
internal fun calculateDistanceMeters(service: Service, lat: Double?, lng: Double?): Float? {
    // If either coordinate is missing the result is null, and ServiceDirectoryItem then leaves out
    // its distance line.
    if (lat == null || lng == null) return null
    // Both calls reuse one result slot. distanceBetween writes the distance into index 0, so
    // terminal A's value is copied out before the second call overwrites it.
    val results = FloatArray(1)
    Location.distanceBetween(lat, lng, service.terminalALat, service.terminalALng, results)
    val distA = results[0]
    Location.distanceBetween(lat, lng, service.terminalBLat, service.terminalBLng, results)
    // Example: 1,200 m to terminal A and 800 m to terminal B returns 800.
    return minOf(distA, results[0])
}

/** Shares a line of text with the service and its current status through the system chooser. */
internal fun shareServiceStatus(context: Context, service: Service, consensus: ServiceStatusConsensus) {
    val text = "${service.name} (${service.type}): ${consensus.status.displayName}. ${consensus.status.description}" +
            " (${service.terminalAName} - ${service.terminalBName}, via Commuter Hub)"
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    // createChooser makes the system show the app picker every time, rather than going straight to
    // a remembered default.
    context.startActivity(Intent.createChooser(sendIntent, "Share route status via"))
}

@Composable
internal fun ServiceDirectoryItem(
    service: Service,
    consensus: ServiceStatusConsensus,
    distanceMeters: Float?,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onReport: () -> Unit,
    onEdit: () -> Unit
) {
    val context = LocalContext.current
    // Tapping the card itself calls onReport. The icon buttons inside take their own taps, so
    // starring, sharing or editing does not also call onReport.
    Card(Modifier.fillMaxWidth().clickable(onClick = onReport)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name whatever width the three icon buttons leave.
                Text(service.name, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                IconButton(onClick = onToggleFavorite) { FavouriteStarIcon(isFavorite)() }
                IconButton(onClick = ShareServiceAction(context, service, consensus)) { Icon(Icons.Default.Share, "Share ${service.name}") }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit ${service.name}") }
            }
            Text("${service.type} · ${service.terminalAName} ⇄ ${service.terminalBName}", fontSize = 12.sp)
            // Metres are shown as kilometres to one decimal place: 1,534 m gives "1.5 km away".
            // format uses the device's default locale, so the decimal separator can be a comma.
            if (distanceMeters != null) Text("📍 %.1f km away".format(distanceMeters / 1000), fontSize = 12.sp)
            // The report count is added only while the consensus is recent; otherwise only the
            // status name shows.
            val reports = if (consensus.isRecent) " · ${consensus.reportCount} recent report(s)" else ""
            Text("● ${consensus.status.displayName}$reports", color = statusColor(consensus.status), fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
internal fun FavoriteCard(service: Service, consensus: ServiceStatusConsensus, onReport: () -> Unit, onRemove: () -> Unit) {
    val context = LocalContext.current
    val color = statusColor(consensus.status)
    // The background is the status colour at 12% opacity. The full colour draws the status text
    // and the unpin icon.
    Card(
        Modifier.width(230.dp).clickable(onClick = onReport),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.12f))
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(service.name, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2)
                IconButton(onClick = onRemove) { UnpinFavouriteIcon(color)() }
            }
            Text(consensus.status.displayName, color = color, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = ShareServiceStatusAction(context, service, consensus)) {
                ShareStatusIcon(MaterialTheme.colorScheme.onSurface)()
                Text(" Share", fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun PromotionCard(promo: Promotion, modifier: Modifier, onPromoAction: (String) -> Unit) {
    Card(modifier, colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(promo.businessName, fontWeight = FontWeight.Bold, color = Color(0xFF4E342E))
            Text(promo.adText, fontSize = 13.sp, color = Color(0xFF4E342E))
            // The coupon row appears only when couponCode is non-null, so an empty string still
            // shows it.
            if (promo.couponCode != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CouponCodeText(promo)()
                    // The click handler is built from onPromoAction and the promotion, so what
                    // copying does is decided outside this card.
                    TextButton(onClick = CopyCouponCodeAction(onPromoAction, promo)) { Text("Copy Code") }
                }
            }
        }
    }
}

@Composable
internal fun emptyServicesPlaceholder() {
    Text(
        "No routes found here. Try another search or location, or add a route with +.",
        Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
internal fun footerNotice() {
    Text(
        "Statuses come from commuter reports, not from the operators. Check official sources before you travel.",
        Modifier.padding(top = 8.dp, bottom = 80.dp),
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
