/*
 * Creates EditorViewModel instances by opening, or creating, the content package at the given path
 * with the engine.
 */
package com.evtatec.calculator.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evtatec.iink.Engine
import com.evtatec.iink.PackageOpenOption
import com.evtatec.util.Optional2
import com.squareup.leakcanary.RefWatcher

internal class EditorViewModelFactory(
        private val engine: Optional2<Engine>,
        private val editorFilepath: String,
        private val refWatcher: RefWatcher
) : ViewModelProvider.Factory {

    /**
     * Only EditorViewModel is supported. Any other class, an absent engine or a null package
     * throws an exception.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass == EditorViewModel::class.java) {
            val cp = requireNotNull((engine.get() ?: throw IllegalArgumentException()).openPackage(
                    editorFilepath,
                    PackageOpenOption.CREATE
            ))

            @Suppress("UNCHECKED_CAST")
            EditorViewModel(cp, refWatcher) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel $modelClass")
        }
    }
}
