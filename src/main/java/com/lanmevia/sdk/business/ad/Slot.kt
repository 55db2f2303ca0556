/*
 * The place on screen a platform binds a banner pad into.
 */
package com.lanmevia.sdk.business.ad

import android.view.ViewGroup

class Slot(val container: ViewGroup)
