/*
 * Picks the app's top-level screen from the sign-in state, the stored preferences and a biometric
 * lock flag. Sign-in state is read first. While it is loading or signed out, the function returns
 * early with a blank surface or the login screen, so the main and panels view models are only
 * obtained once signed in. A lifecycle observer records when the app goes to the background and,
 * on return, sets the lock if the configured timeout has passed. A one-time effect runs the same
 * check against the persisted time. Precedence is unlock screen, then panel picker until a panel
 * is chosen, then the main scaffold.
 */
package ro.valdatra.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.ui.screens.LoginScreen
import ro.valdatra.app.ui.screens.PanelPickerScreen
import ro.valdatra.app.ui.screens.UnlockScreen

@Composable
fun ValdaTraAppRoot(repo: ValdaTraRepository, authRepo: AuthRepository) {
    val authVm: AuthViewModel = viewModel(factory = AuthViewModelFactory(authRepo))
    val authState by authVm.state.collectAsState()

    when (authState) {
        is AuthState.Loading -> {
            // Empty background while the auth state is loading.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { }
            // Returning here skips every hook and effect below for this composition.
            return
        }
        is AuthState.LoggedOut -> {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The cast is required because a property delegated with `by` cannot be
                // smart-cast.
                LoginScreen(authVm::login, (authState as AuthState.LoggedOut).prefs)
            }
            return
        }
        is AuthState.LoggedIn -> { /* continuă jos */ }
    }

    val vm: MainViewModel = viewModel(factory = MainViewModelFactory(repo))
    val pvm: PanelsViewModel = viewModel(factory = PanelsViewModelFactory(repo, authRepo))
    val prefs by vm.prefs.collectAsState()
    val panels by vm.panels.collectAsState()
    val panelsUi by pvm.ui.collectAsState()

    // Both values survive configuration changes. A null background time means no ON_STOP has been
    // seen in this saved state.
    var locked by rememberSaveable { mutableStateOf(false) }
    var localBgAtMs by rememberSaveable { mutableStateOf<Long?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Use latest state inside DisposableEffect closure (avoid stale capture).
    val latestAuth by rememberUpdatedState(authState)
    val latestPrefs by rememberUpdatedState(prefs)

    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed in
    // onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (latestAuth !is AuthState.LoggedIn) {
                // logged out — biometric irrelevant
                locked = false
                return@LifecycleEventObserver
            }
            // With biometrics off, any leftover lock is cleared on every lifecycle event.
            if (!latestPrefs.bioEnabled) {
                locked = false
                return@LifecycleEventObserver
            }

            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    val now = System.currentTimeMillis()
                    localBgAtMs = now
                    // The local copy is set synchronously for the next ON_START in this process.
                    // The persisted copy is written asynchronously for starts after process death.
                    scope.launch { repo.setBioLastBackgroundAtMs(now) }
                }
                Lifecycle.Event.ON_START -> {
                    val now = System.currentTimeMillis()
                    // Prefers the in-memory background time, then the persisted one. With neither,
                    // no background period is known, so the app stays unlocked.
                    val bgAt = localBgAtMs ?: latestPrefs.bioLastBgAtMs ?: run {
                        locked = false
                        return@LifecycleEventObserver
                    }
                    // The timeout is clamped to 0–10 minutes: 3 gives 180,000 ms, and 0 locks on
                    // every return from the background. A lock still standing is kept.
                    val timeoutMs = (latestPrefs.bioTimeoutMin.coerceIn(0, 10)) * 60_000L
                    // With a 3-minute timeout, returning after 200,000 ms locks the app, while
                    // returning after 120,000 ms leaves the flag as it was.
                    locked = locked || (now - bgAt) >= timeoutMs
                }
                else -> { /* ignore */ }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The observer's first ON_START comes before the stored prefs are read, so a start after process
    // death is timed here instead, against the persisted background time.
    LaunchedEffect(Unit) {
        val p = repo.prefsFlow.first()
        val bgAt = p.bioLastBgAtMs
        // Only applies when no in-process ON_STOP was recorded. It assigns the result directly
        // instead of combining it with the current flag.
        if (p.bioEnabled && localBgAtMs == null && bgAt != null) {
            locked = System.currentTimeMillis() - bgAt >= p.bioTimeoutMin.coerceIn(0, 10) * 60_000L
        }
    }

    LaunchedEffect(authState) {
        // Reruns whenever the sign-in state changes, refreshing the panel list for a signed-in
        // user.
        if (authState is AuthState.LoggedIn) pvm.refresh()
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        when {
            // Requiring bioEnabled means that turning biometrics off hides any lock still
            // standing.
            authState is AuthState.LoggedIn && prefs.bioEnabled && locked -> {
                // Both callbacks reset the lock flag; logout also signs the user out.
                UnlockScreen(
                    onUnlocked = { locked = false },
                    onLogout = {
                        authVm.logout()
                        locked = false
                    },
                )
            }
            // A missing panel selection keeps the user on the picker, which can refresh panels
            // itself.
            prefs.selectedPanelId == null -> {
                PanelPickerScreen(
                    panels = panels,
                    selectedPanelId = null,
                    onSelect = { id -> vm.selectPanel(id) },
                    ui = panelsUi,
                    onRefresh = { pvm.refresh() },
                )
            }
            else -> {
                MainScaffold(
                    repo = repo,
                    mainVm = vm,
                    authRepo = authRepo,
                    onLogout = {
                        authVm.logout()
                        locked = false
                    },
                )
            }
        }
    }
}
