/*
 * Declares the WAY_TYPE string constant, which Java callers reach as a static field of class
 * WayTypeKt.
 */
@file:JvmName("WayTypeKt")

package il.co.dorrivan.dorrivan.models

const val WAY_TYPE = "WAY_TYPE"
