/*
 * Creates DashboardViewModel, WarRoomViewModel or OcViewModel, passing each the application
 * context; any other requested class throws IllegalArgumentException.
 */
package com.obtalor.warboardnative

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the app's view models, each with the application context.
 */
class WarboardVMFactory(private val app: Application) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return when {
      // The check passes when modelClass is the view model's class or a supertype of it, so the
      // first matching branch wins; a request for plain ViewModel would get a DashboardViewModel.
      modelClass.isAssignableFrom(DashboardViewModel::class.java) ->
        DashboardViewModel(app.applicationContext) as T
      modelClass.isAssignableFrom(WarRoomViewModel::class.java) ->
        WarRoomViewModel(app.applicationContext) as T
      modelClass.isAssignableFrom(OcViewModel::class.java) ->
        OcViewModel(app.applicationContext) as T
      else -> throw IllegalArgumentException("Unknown VM: $modelClass")
    }
  }
}
