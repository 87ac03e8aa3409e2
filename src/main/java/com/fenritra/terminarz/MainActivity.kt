package com.fenritra.terminarz

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fenritra.terminarz.security.AppLock
import com.fenritra.terminarz.security.AppLockState
import com.fenritra.terminarz.ui.nav.AppNavKanbanRoute
import com.fenritra.terminarz.ui.nav.AppNavMonthPlanRoute
import com.fenritra.terminarz.ui.nav.AppNavMoreRoute
import com.fenritra.terminarz.ui.nav.AppNavSettingsRoute
import com.fenritra.terminarz.ui.nav.AppNavStatsRoute
import com.fenritra.terminarz.ui.nav.AppNavWaitingRoomRoute
import com.fenritra.terminarz.ui.nav.Dest
import com.fenritra.terminarz.ui.nav.GanttContent
import com.fenritra.terminarz.ui.nav.MessageLogContent
import com.fenritra.terminarz.ui.nav.NavBarContent
import com.fenritra.terminarz.ui.nav.SendMessageContent
import com.fenritra.terminarz.ui.nav.TaskDetailContent
import com.fenritra.terminarz.ui.nav.TaskListContent
import com.fenritra.terminarz.ui.screens.AboutScreen
import com.fenritra.terminarz.ui.theme.TerminarzTheme
import com.fenritra.terminarz.ui.vm.MessageViewModel
import com.fenritra.terminarz.ui.vm.SettingsViewModel
import com.fenritra.terminarz.ui.vm.TaskViewModel
import com.fenritra.terminarz.ui.vm.VmFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Jedyna aktywność: motyw, bramka blokady PIN, dolny pasek zakładek i graf nawigacji.
 * FragmentActivity, bo tego wymaga BiometricPrompt.
 */
class MainActivity : FragmentActivity() {

    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val app = application as TerminarzApp
        setContent {
            TerminarzTheme {
                // null until the setting is read, so a locked app never flashes its content.
                val lockEnabled by app.settings.lockEnabled.collectAsState(initial = null)
                val locked by AppLockState.locked.collectAsState()
                Surface(Modifier.fillMaxSize()) {
                    // One call site for the app, so switching the lock setting keeps its navigation.
                    when {
                        lockEnabled == null -> {}
                        lockEnabled == true && locked -> LockScreen(app)
                        else -> AppContent(app)
                    }
                }
            }
        }
    }

    @Composable
    private fun AppContent(app: TerminarzApp) {
        val factory = remember { VmFactory(app) }
        val taskVm: TaskViewModel = viewModel(factory = factory)
        val msgVm: MessageViewModel = viewModel(factory = factory)
        val settingsVm: SettingsViewModel = viewModel(factory = factory)
        val nav = rememberNavController()
        val bottomItems = listOf(Dest.Kanban, Dest.Lista, Dest.Poczekalnia, Dest.Wiecej)
        val current = nav.currentBackStackEntryAsState().value?.destination?.route
        val taskIdArg = navArgument("taskId") { type = NavType.StringType; nullable = true; defaultValue = null }

        Scaffold(bottomBar = { NavigationBar { NavBarContent(bottomItems, current, nav) } }) { pad ->
            NavHost(nav, startDestination = Dest.Kanban.route, modifier = Modifier.padding(pad)) {
                composable(Dest.Kanban.route) { with(AppNavKanbanRoute(taskVm, nav)) { invoke(it) } }
                composable(Dest.Lista.route) { TaskListContent(it, taskVm, nav) }
                composable(Dest.Poczekalnia.route) { with(AppNavWaitingRoomRoute(taskVm, nav)) { invoke(it) } }
                composable(Dest.Wiecej.route) { with(AppNavMoreRoute(nav)) { invoke(it) } }
                composable("detail") { TaskDetailContent(it, taskVm, nav) }
                composable("detail?taskId={taskId}", listOf(taskIdArg)) { TaskDetailContent(it, taskVm, nav) }
                composable("send?taskId={taskId}", listOf(taskIdArg)) { SendMessageContent(it, msgVm, nav) }
                composable("logs") { MessageLogContent(it, msgVm, nav) }
                composable("staty") { with(AppNavStatsRoute(taskVm)) { invoke(it) } }
                composable("monthplan") { with(AppNavMonthPlanRoute(taskVm, nav)) { invoke(it) } }
                composable("gantt") { GanttContent(it, taskVm, nav) }
                composable("ustawienia") { with(AppNavSettingsRoute(settingsVm, nav)) { invoke(it) } }
                composable("o-programie") { AboutScreen() }
            }
        }
    }

    /** PIN (i biometria, jeśli urządzenie ją ma) zamiast aplikacji, dopóki sesja jest zablokowana. */
    @Composable
    private fun LockScreen(app: TerminarzApp) {
        val scope = rememberCoroutineScope()
        var pin by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        val biometricAvailable = remember {
            BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Terminarz jest zablokowany", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = pin, onValueChange = { pin = it.filter { c -> c.isDigit() }.take(6); wrong = false },
                label = { Text("PIN") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                isError = wrong
            )
            if (wrong) Text("Błędny PIN", color = MaterialTheme.colorScheme.error)
            Button(onClick = {
                scope.launch {
                    if (AppLock.verify(pin, app.settings.pinHash.first())) AppLockState.unlock()
                    else wrong = true
                    pin = ""
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Odblokuj") }
            if (biometricAvailable) {
                OutlinedButton(onClick = { showBiometricPrompt() }, modifier = Modifier.fillMaxWidth()) { Text("Biometria") }
            }
        }
    }

    private fun showBiometricPrompt() {
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = AppLockState.unlock()
        })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Odblokuj Terminarz")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText("Użyj PIN-u")
                .build()
        )
    }
}
