/*
 * Builds the signed-in app shell: a top bar, a bottom bar with four tabs, and a navigation host
 * whose routes show the live, history, actions, settings, panel picker and event detail screens.
 * MainScaffold collects preferences and the chosen company, site and panel from MainViewModel,
 * turns them into title text and passes them with the repositories to MainNavHost. MainNavHost
 * gives each route the panel id and polling intervals it needs. The top bar and the bottom bar
 * both read the back stack of one NavHostController, so a change of destination updates the title,
 * the back arrow and the selected tab together. ActionsRoute gets its view model from a store
 * keyed by panel and interval, so changing either value builds a new one.
 */
package ro.valdatra.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import ro.valdatra.app.ui.components.RRScreen
import ro.valdatra.app.ui.screens.ActionsScreen
import ro.valdatra.app.ui.screens.EventDetailScreen
import ro.valdatra.app.ui.screens.HistoryScreen
import ro.valdatra.app.ui.screens.PanelPickerScreen
import ro.valdatra.app.ui.screens.SettingsScreen
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.PanelEntity
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.data.SiteEntity

/**
 * Every collected flow here is Compose state, so a change to prefs or to the selection recomposes
 * both bars and passes the new values down into the routes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold(
    repo: ValdaTraRepository,
    mainVm: MainViewModel,
    authRepo: AuthRepository,
    onLogout: () -> Unit
) {
    val nav = rememberNavController()
    // The entry is null until the NavHost has placed its first destination, so route can be null
    // for a moment at start.
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route

    // The tab routes never change, so the set is built once and kept across recompositions.
    val topLevel = remember {
        setOf(
            Dest.Live.route,
            Dest.History.route,
            Dest.Actions.route,
            Dest.Settings.route
        )
    }
    // On the SettingsPanels or EventDetail route the arrow shows; on any tab, or while route is
    // still null, it stays hidden.
    val showBack = (route != null) && route !in topLevel

    val prefs by mainVm.prefs.collectAsState()
    val selectedPanel by mainVm.selectedPanel.collectAsState()
    val selectedSite by mainVm.selectedSite.collectAsState()
    val selectedCompany by mainVm.selectedCompany.collectAsState()
    val panels by mainVm.panels.collectAsState()

    // Missing names are dropped before joining. For example, company "A", no site and panel "P1"
    // give "A · P1". With nothing selected the empty join falls back to "VALDATRA".
    val panelTitle = listOfNotNull(
        selectedCompany?.name,
        selectedSite?.name,
        selectedPanel?.name
    ).joinToString(" · ").ifBlank { "VALDATRA" }

    // For example, model "X" with a blank ip gives "X", and with no panel selected the subtitle is
    // an empty string.
    val panelSubtitle = selectedPanel?.let { p ->
        listOfNotNull(
            p.model.takeIf { it.isNotBlank() },
            p.ip.takeIf { it.isNotBlank() }
        ).joinToString(" · ")
    } ?: ""

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // On a tab the current panel is the title; elsewhere the screen's name is, with
                    // the panel under it.
                    MainTopBarTitle(
                        route = route,
                        showBack = showBack,
                        panelTitleText = if (showBack) screenTitle(route) else panelTitle,
                        panelSubtitleText = if (showBack) panelTitle else panelSubtitle,
                    )
                },
                navigationIcon = {
                    if (showBack) IconButton(onClick = { nav.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        bottomBar = { BottomBar(nav) }
    ) { padding ->
        MainNavHost(
            nav = nav,
            padding = padding,
            repo = repo,
            authRepo = authRepo,
            onLogout = onLogout,
            panelId = prefs.selectedPanelId,
            liveIntervalSec = prefs.liveIntervalSec,
            actionsIntervalSec = prefs.actionsIntervalSec,
            panels = panels,
            currentPanelTitle = panelTitle,
            currentPanelSubtitle = panelSubtitle,
            mainVm = mainVm,
            selectedSite = selectedSite
        )
    }
}

/**
 * Reads the back stack on its own, so the highlighted item follows every navigation, including
 * system back.
 */
@Composable
private fun BottomBar(nav: NavHostController) {
    val items = remember { listOf(Dest.Live, Dest.History, Dest.Actions, Dest.Settings) }
    val current = nav.currentBackStackEntryAsState().value?.destination?.route

    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp
    ) {
        items.forEach { dest ->
            NavigationBarItem(
                selected = current == dest.route,
                onClick = { openDestination(nav, dest) },
                icon = {
                    val icon = when (dest) {
                        // A when used as a value must cover every case, and Dest has values that
                        // are not tabs, so it needs the else arm that items never reaches.
                        Dest.Live -> Icons.Filled.LiveTv
                        Dest.History -> Icons.Filled.History
                        Dest.Actions -> Icons.Filled.Build
                        Dest.Settings -> Icons.Filled.Settings
                        else -> Icons.Filled.LiveTv
                    }
                    Icon(icon, contentDescription = dest.label)
                },
                label = { Text(dest.label) }
            )
        }
    }
}

/**
 * The destination lambdas capture these parameters, so new prefs or selection values reach the
 * routes whenever MainScaffold recomposes.
 */
@Composable
private fun MainNavHost(
    nav: NavHostController,
    padding: PaddingValues,
    repo: ValdaTraRepository,
    authRepo: AuthRepository,
    onLogout: () -> Unit,
    panelId: Long?,
    liveIntervalSec: Int,
    actionsIntervalSec: Int,
    panels: List<PanelEntity>,
    currentPanelTitle: String,
    currentPanelSubtitle: String,
    mainVm: MainViewModel,
    selectedSite: SiteEntity?
) {
    // The routes get the panel id from prefs, not from selectedPanel. It may be null when no panel
    // is chosen, and each route receives it as is.
    // Live is the start destination, so it is the first screen and the bottom of the back stack.
    NavHost(
        navController = nav,
        startDestination = Dest.Live.route,
        modifier = Modifier.padding(padding)
    ) {
        composable(Dest.Live.route) {
            LiveRoute(panelId, authRepo, repo, liveIntervalSec, nav)
        }
        composable(Dest.History.route) {
            HistoryRoute(panelId, authRepo)
        }
        composable(Dest.Actions.route) {
            ActionsRoute(panelId, authRepo, actionsIntervalSec)
        }
        composable(Dest.Settings.route) {
            SettingsRoute(
                mainVm = mainVm,
                repo = repo,
                panelTitle = currentPanelTitle,
                panelSubtitle = currentPanelSubtitle,
                selectedSite = selectedSite,
                onLogout = onLogout,
                nav = nav
            )
        }
        composable(Dest.SettingsPanels.route) {
            SettingsPanelsRoute(
                repo = repo,
                authRepository = authRepo,
                panels = panels,
                selectedPanelId = panelId,
                mainVm = mainVm
            )
        }
        // The eventId argument is parsed as a Long, and EventDetailRoute reads it back with
        // getLong.
        composable(
            route = Dest.EventDetail.route,
            arguments = listOf(
                navArgument("eventId") { configureEventId() }
            )
        ) {
            EventDetailRoute(repo = repo, nav = nav)
        }
    }
}

/**
 * Used only by screenTitle to look up a label from a route.
 */
private val allDestinations = listOf(Dest.Live, Dest.History, Dest.Actions, Dest.Settings, Dest.SettingsPanels, Dest.EventDetail)

/**
 * For example, the SettingsPanels route gives that destination's label, while a null or unknown
 * route gives "VALDATRA".
 */
private fun screenTitle(route: String?): String = allDestinations.firstOrNull { it.route == route }?.label ?: "VALDATRA"

/**
 * Tabs keep one copy each: going to a tab pops back to Live, saving the state of the tab left and
 * restoring the one opened.
 */
private fun openDestination(nav: NavHostController, dest: Dest) {
    nav.navigate(dest.route) {
        // Popping up to the start destination without inclusive keeps Live at the bottom, so back
        // from any other tab returns to Live.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // Tapping the tab that is already open does not stack a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
}

private fun NavArgumentBuilder.configureEventId() {
    // No default value is set, so navigation to EventDetail must supply the id.
    type = NavType.LongType
}

/**
 * View models owned by one route's composition, cleared when it leaves or when a key (panel,
 * interval) changes, so a poller never outlives its screen.
 */
@Composable
internal fun rememberRouteViewModelStoreOwner(vararg keys: Any?): ViewModelStoreOwner {
    // Any change in keys creates a new owner, and the old one then leaves the DisposableEffect
    // below.
    val owner = remember(*keys) {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    // Runs on dispose when the owner is replaced or the route leaves composition; clearing the
    // store calls onCleared on every view model it holds.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    return owner
}

@Composable
internal fun NoPanelSelected() {
    // Shown by the routes that need a panel whenever the prefs hold no panel id.
    RRScreen { Text("No panel selected.", style = MaterialTheme.typography.bodyMedium) }
}

@Composable
private fun HistoryRoute(panelId: Long?, authRepo: AuthRepository) {
    if (panelId == null) NoPanelSelected() else HistoryScreen(panelId, authRepo)
}

@Composable
private fun ActionsRoute(panelId: Long?, authRepo: AuthRepository, actionsIntervalSec: Int) {
    // NoPanelSelected returns Unit, so this exits early and never builds a view model without a
    // panel.
    if (panelId == null) return NoPanelSelected()
    // The factory takes milliseconds, so an interval of 5 seconds becomes 5000L.
    val vm: ActionsViewModel = viewModel(
        viewModelStoreOwner = rememberRouteViewModelStoreOwner(panelId, actionsIntervalSec),
        factory = ActionsViewModelFactory(authRepo, panelId, actionsIntervalSec * 1000L),
    )
    ActionsScreen(vm = vm)
}

@Composable
private fun SettingsRoute(
    mainVm: MainViewModel,
    repo: ValdaTraRepository,
    panelTitle: String,
    panelSubtitle: String,
    selectedSite: SiteEntity?,
    onLogout: () -> Unit,
    nav: NavHostController,
) {
    // Keyed on repo so the audit flow is created once and not on every recomposition, which would
    // restart SettingsScreen's collection.
    val auditFlow = remember(repo) { repo.observeLatestAudit() }
    SettingsScreen(
        prefsFlow = mainVm.prefs,
        auditFlow = auditFlow,
        onLiveIntervalSec = mainVm::setLiveIntervalSec,
        onActionsIntervalSec = mainVm::setActionsIntervalSec,
        onVerifyAudit = mainVm::verifyAudit,
        currentPanelTitle = panelTitle,
        currentPanelSubtitle = panelSubtitle,
        currentSiteId = selectedSite?.siteId,
        currentSiteName = selectedSite?.name,
        onOpenPanelPicker = { nav.navigate(Dest.SettingsPanels.route) },
        onNotifFire = mainVm::setNotifFire,
        onNotifFault = mainVm::setNotifFault,
        onNotifDisable = mainVm::setNotifDisable,
        onNotifIo = mainVm::setNotifIo,
        onSetNotifLastSiteId = mainVm::setNotifLastSiteId,
        onClearNotifLastSiteId = mainVm::clearNotifLastSiteId,
        onBioEnabled = mainVm::setBioEnabled,
        onBioTimeoutMin = mainVm::setBioTimeoutMin,
        onBioSetLastBgAtMs = mainVm::setBioLastBgAtMs,
        onLogout = onLogout,
    )
}

/**
 * The picker again, for switching panels; choosing one goes back to the tabs.
 */
@Composable
private fun SettingsPanelsRoute(
    repo: ValdaTraRepository,
    authRepository: AuthRepository,
    panels: List<PanelEntity>,
    selectedPanelId: Long?,
    mainVm: MainViewModel,
) {
    // No owner is passed, so the view model comes from the store the NavHost gives this
    // destination and lives as long as its back stack entry.
    val pvm: PanelsViewModel = viewModel(factory = PanelsViewModelFactory(repo, authRepository))
    val ui by pvm.ui.collectAsState()
    // When no dispatcher owner is present this is null, and choosing a panel then selects it but
    // stays on the picker.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    PanelPickerScreen(
        panels = panels,
        selectedPanelId = selectedPanelId,
        onSelect = { id ->
            mainVm.selectPanel(id)
            back?.onBackPressed()
        },
        ui = ui,
        onRefresh = { pvm.refresh() },
    )
}

@Composable
private fun EventDetailRoute(repo: ValdaTraRepository, nav: NavHostController) {
    // Read once when the composition starts; if the entry or its arguments are missing, the route
    // returns and draws nothing.
    val eventId = remember { nav.currentBackStackEntry?.arguments?.getLong("eventId") } ?: return
    // The key keeps one view model per event, so eventId 42 maps to "event-42", separate from any
    // other event's instance in the same store.
    val vm: EventDetailViewModel = viewModel(key = "event-$eventId", factory = EventDetailViewModelFactory(repo, eventId))
    // Back pops this entry off the stack rather than opening a new destination.
    EventDetailScreen(eventFlow = vm.event, onAck = vm::acknowledge, onBack = { nav.popBackStack() })
}
