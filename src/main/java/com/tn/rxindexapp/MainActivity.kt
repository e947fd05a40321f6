/*
 * Builds the app's object graph at start. One ApiClient, pointed at the server address from
 * resources, and one LocalStore over the application context are shared by both repositories,
 * which go into the profile view model. The view model lives in a ViewModelStore owned by this
 * activity instance, so a recreated activity builds a new one.
 */
package com.tn.rxindexapp

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tn.rxindexapp.data.ApiClient
import com.tn.rxindexapp.data.DoctorProfileRepositoryImpl
import com.tn.rxindexapp.data.LocalStore
import com.tn.rxindexapp.data.PublicProfileRepositoryImpl
import com.tn.rxindexapp.presentation.screens.profile.DoctorProfileViewModel

/**
 * The start: builds the data layer and the profile view model, which lives in this activity's own
 * [ViewModelStore]. The profile screen itself is not part of this code.
 */
class MainActivity : Activity() {
    private val viewModelStore = ViewModelStore()

    lateinit var viewModel: DoctorProfileViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = ApiClient(getString(R.string.server_url))
        val store = LocalStore(applicationContext)
        val factory = viewModelFactory {
            initializer {
                DoctorProfileViewModel(
                    DoctorProfileRepositoryImpl(store, api),
                    PublicProfileRepositoryImpl(store, api),
                )
            }
        }
        // On the first request the factory's initializer builds the view model, and later requests
        // to the same store return that instance.
        viewModel = ViewModelProvider(viewModelStore, factory)[DoctorProfileViewModel::class.java]
    }

    override fun onDestroy() {
        // Clearing the store before super.onDestroy() calls the view model's onCleared and cancels
        // its viewModelScope, which stops any work still running there.
        viewModelStore.clear()
        super.onDestroy()
    }
}
