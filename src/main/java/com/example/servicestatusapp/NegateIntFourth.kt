/*
 * Stateless singleton that negates an Int; Int.MIN_VALUE wraps to itself.
 */
package com.example.servicestatusapp

internal object NegateIntFourth : Function1<Int, Int> {
    override fun invoke(i: Int): Int = -i
}
