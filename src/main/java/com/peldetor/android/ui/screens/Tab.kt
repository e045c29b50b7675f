/*
 * Fixed set of three tabs, declared in Home, Locations, Settings order.
 */
package com.peldetor.android.ui.screens

enum class Tab { Home, Locations, Settings }
