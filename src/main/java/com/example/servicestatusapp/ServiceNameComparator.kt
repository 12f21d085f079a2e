/*
 * Sorts by name with case-sensitive String ordering, so "Zeta" precedes "alpha".
 */
package com.example.servicestatusapp

internal class ServiceNameComparator : Comparator<Service> {
        override fun compare(a: Service, b: Service): Int = a.name.compareTo(b.name)
    }
