/*
 * Builds the two supported view models, each given its own new Repository wrapping the factory's
 * single ApiHelper; any other requested class is rejected with IllegalArgumentException.
 */
package com.talmeza.android.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.talmeza.android.network.ApiHelper
import com.talmeza.android.network.Repository
import com.talmeza.android.ui.viewmodels.RwOnboard3LoginViewModel
import com.talmeza.android.ui.viewmodels.RwSearchViewModel

class ViewModelFactory(private val apiHelper: ApiHelper) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Checks run in order, so the login view model wins when a requested class matches both.
        if (modelClass.isAssignableFrom(RwOnboard3LoginViewModel::class.java)){
            return RwOnboard3LoginViewModel(Repository(apiHelper)) as T
        }
        if (modelClass.isAssignableFrom((RwSearchViewModel::class.java))){
            return RwSearchViewModel(Repository(apiHelper)) as T
        }
        throw IllegalArgumentException("Unknown class name")
    }

}
