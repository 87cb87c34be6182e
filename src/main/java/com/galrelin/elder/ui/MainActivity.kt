/*
 * Hosts the elder app's Compose navigation and, on creation, requests location and phone-call
 * permissions, plus notification permission on Android 13 and later. When the permission dialog
 * returns, the background parts start only if a non-blank token is stored. The nav host first
 * reads the token asynchronously and shows a spinner until it is known, then starts at home or
 * login. Map coordinates and label travel as route path segments.
 */
package com.galrelin.elder.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.ui.screens.HomeScreen
import com.galrelin.elder.ui.screens.LoginScreen
import com.galrelin.elder.ui.screens.MapScreen
import com.galrelin.elder.ui.screens.MedicationCalendarScreen
import com.galrelin.elder.ui.theme.ElderTheme
import com.galrelin.elder.service.LocationForegroundService
import com.galrelin.elder.worker.HeartbeatWorker
import com.galrelin.elder.worker.LocationWorker
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  // Once the user has answered, a logged-in elder's background parts start.
  private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
    // The grant results are ignored, so background start depends only on the stored token, even if
    // location was denied.
    lifecycleScope.launch { if (ElderPrefs.getToken(this@MainActivity).isNotBlank()) startBackground(this@MainActivity) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { ElderTheme { ElderNavHost() } }
    val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE)
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
    permissions.launch(wanted.toTypedArray())
  }
}

/** The background parts of a logged-in elder: the location service and the periodic workers. */
fun startBackground(context: Context) {
  LocationForegroundService.start(context)
  LocationWorker.enqueue(context)
  HeartbeatWorker.enqueue(context)
}

@Composable private fun ElderNavHost(){
  val nc = rememberNavController(); val ctx = LocalContext.current
  // Null means the token has not been read yet; produceState reads it in a coroutine, so the first
  // composition always sees null.
  val token by produceState<Boolean?>(null) { value = ElderPrefs.getToken(ctx).isNotBlank() }
  // Returning early keeps NavHost from being built until the token is known, so startDestination
  // is picked once, from the real value.
  if (token==null) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center){ CircularProgressIndicator() } ; return }
  NavHost(nc, startDestination = if (token==true) "home" else "login") {
    // Popping login inclusively means Back from home leaves the app instead of returning to login.
    composable("login"){ LoginScreen(onLoggedIn = { nc.navigate("home"){ popUpTo("login"){ inclusive=true } } }) }
    // Logout clears home from the stack in the same way; the label is Uri.encode'd so a slash in
    // it cannot split the map route.
    composable("home"){ HomeScreen(
      onLoggedOut = { nc.navigate("login"){ popUpTo("home"){ inclusive=true } } },
      onMapSelect = { lat,lng,label -> nc.navigate("map/$lat/$lng/${Uri.encode(label)}") },
      onMedCal = { nc.navigate("medcal") }
    ) }
    composable("medcal"){ MedicationCalendarScreen(onBack = { nc.popBackStack() }) }
    composable("map/{lat}/{lng}/{name}"){ b ->
      val lat = b.arguments?.getString("lat")?.toDoubleOrNull() ?: 0.0
      // A missing or unparsable argument, such as "abc", falls back to 0.0.
      val lng = b.arguments?.getString("lng")?.toDoubleOrNull() ?: 0.0
      // A missing or blank name falls back to a fixed default label.
      val name = b.arguments?.getString("name").orEmpty().ifBlank { "家" }
      MapScreen(lat,lng,name, onBack = { nc.popBackStack() })
    }
  }
}
