/*
 * Adapts a coupon-copy callback into a no-argument action; a promotion with no coupon code passes
 * an empty string.
 */
package com.example.servicestatusapp

internal class CopyCouponCodeAction(
    private val onCopyCode: (String) -> Unit,
    private val promotion: Promotion
) : Function0<Unit> {
    override fun invoke() {
        onCopyCode(promotion.couponCode.orEmpty())
    }
}
