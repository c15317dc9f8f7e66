package com.talmeza.android.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.talmeza.android.network.Repository

/**
 * View model of the search screen, built by ViewModelFactory around its own Repository.
 */
class RwSearchViewModel(private val repository: Repository) : ViewModel()
