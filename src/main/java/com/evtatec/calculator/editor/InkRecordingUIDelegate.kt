/*
 * Marks an ink recording UI helper as a lifecycle observer.
 */
package com.evtatec.calculator.editor

import androidx.lifecycle.LifecycleObserver

internal interface InkRecordingUIDelegate : LifecycleObserver
