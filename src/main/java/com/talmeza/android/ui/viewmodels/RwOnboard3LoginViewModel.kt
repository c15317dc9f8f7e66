package com.talmeza.android.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.talmeza.android.network.Repository

/**
 * View model of the onboarding login step, built by ViewModelFactory around its own Repository.
 */
class RwOnboard3LoginViewModel(private val repository: Repository) : ViewModel()
