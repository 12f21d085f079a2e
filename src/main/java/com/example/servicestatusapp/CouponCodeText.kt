/*
 * Composable that draws a promotion's coupon code as small extra-bold text in a fixed colour. A
 * null code renders as empty text and keeps its padding.
 */
package com.example.servicestatusapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CouponCodeText(private val promotion: Promotion) {
    @Composable
    operator fun invoke() {
        Text(
            text = promotion.couponCode.orEmpty(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color(0xFFFF9800),
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
