package com.poc.foesnip.model

import android.content.Context

/**
 * Detector of the diamonds screen, built by the service next to the screenshot detector. No screen
 * is handed to it yet.
 */
class DiamsDetector(context: Context)
