/*
 * Implements the ink recording delegate with no members; the activity is unused.
 */
package com.evtatec.calculator.editor

import androidx.appcompat.app.AppCompatActivity

internal class InkRecordingUIDelegateImpl(activity: AppCompatActivity) : InkRecordingUIDelegate
