/*
 * Pins the app's font scale to 1.0 and its density to the device's stable density, so the user's
 * font-size and display-size settings don't resize layouts. wrap returns a new context built from
 * a copied configuration. applyToResources instead changes the given Resources' configuration and
 * display metrics in place and pushes them back with updateConfiguration. Both take the target dpi
 * from resolveStableDensityDpi.
 */
package com.fenvovel.mryq.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import kotlin.math.abs

object FontScaleContext {
    const val FIXED_FONT_SCALE = 1.0f

    fun stableDensityFactor(context: Context): Float {
        // Density factor relative to the 160 dpi baseline, so a stable density of 480 dpi gives
        // 3.0.
        return resolveStableDensityDpi(context) / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    }

    fun wrap(context: Context): Context {
        // The configuration is copied so that the incoming context's own resources stay unchanged.
        val configuration = Configuration(context.resources.configuration)
        applyConfiguration(configuration, context)
        return context.createConfigurationContext(configuration)
    }

    fun applyToContext(context: Context) {
        applyToResources(context.resources, context)
    }

    fun applyToResources(resources: Resources, context: Context) {
        val currentConfiguration = resources.configuration
        val currentDisplayMetrics = resources.displayMetrics

        val stableDensityDpi = resolveStableDensityDpi(context)
        val stableDensityFactor = stableDensityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
        // With the fixed font scale of 1.0, scaledDensity equals density, so sp and dp units
        // render the same size.
        val stableScaledDensity = stableDensityFactor * FIXED_FONT_SCALE

        // Float densities are compared with a 0.001 tolerance. updateConfiguration only runs when
        // at least one value differs from its target.
        val needsUpdate = currentConfiguration.fontScale != FIXED_FONT_SCALE ||
            currentConfiguration.densityDpi != stableDensityDpi ||
            abs(currentDisplayMetrics.density - stableDensityFactor) >= 0.001f ||
            abs(currentDisplayMetrics.scaledDensity - stableScaledDensity) >= 0.001f
        if (!needsUpdate) return

        currentConfiguration.fontScale = FIXED_FONT_SCALE
        currentConfiguration.densityDpi = stableDensityDpi
        currentDisplayMetrics.density = stableDensityFactor
        currentDisplayMetrics.scaledDensity = stableScaledDensity
        currentDisplayMetrics.densityDpi = stableDensityDpi

        resources.updateConfiguration(currentConfiguration, currentDisplayMetrics)
    }

    private fun applyConfiguration(configuration: Configuration, context: Context) {
        configuration.fontScale = FIXED_FONT_SCALE
        configuration.densityDpi = resolveStableDensityDpi(context)
    }

    // Uses the device's stable density, ignoring user display-size changes
    private fun resolveStableDensityDpi(context: Context): Int {
        return DisplayMetrics.DENSITY_DEVICE_STABLE
    }
}
