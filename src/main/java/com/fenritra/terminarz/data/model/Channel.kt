/*
 * Delivery channel recorded in each MessageLog entry, next to its target.
 */
package com.fenritra.terminarz.data.model

enum class Channel { SMS, EMAIL }
