package ro.valdatra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Settings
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
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.PanelEntity
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.data.SiteEntity

@Composable
fun MainScaffold(
    repo: ValdaTraRepository,
    mainVm: MainViewModel,
    authRepo: AuthRepository,
    onLogout: () -> Unit
) {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route

    // The set is built once per composition, since the tab routes never change.
    val topLevel = remember {
        setOf(
            Dest.Live.route,
            Dest.History.route,
            Dest.Actions.route,
            Dest.Settings.route
        )
    }
    // Back appears only on routes outside the four tabs (the panels and event-detail screens). A
    // null route, before the graph has a current entry, counts as top-level, so no arrow shows.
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

    // This is empty when no panel is selected or when both model and IP are blank. Blank parts are
    // skipped so there is no stray separator.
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
                    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        // Titlu principal: brand cand esti pe top-level, altfel numele ecranului.
                        Text(
                            if (showBack) screenTitle(route) else "VALDATRA",
                            maxLines = 1
                        )

                        // Subtitlu: panoul curent (si detalii utile).
                        if (panelTitle.isNotBlank() && panelTitle != "VALDATRA") {
                            // This line only shows when the title is not the "VALDATRA" fallback. Any
                            // title that equals "VALDATRA" hides the subtitle too. The separator is
                            // added only when a subtitle exists.
                            val txt =
                                if (panelSubtitle.isBlank()) panelTitle else "$panelTitle · $panelSubtitle"
                            Text(
                                txt,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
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
            prefsPanelId = prefs.selectedPanelId,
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

@Composable
private fun BottomBar(nav: NavHostController) {
    val items = remember { listOf(Dest.Live, Dest.History, Dest.Actions, Dest.Settings) }
    // The bar reads the back stack itself so the highlight follows back presses. On non-tab routes
    // no item matches, so none is selected.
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
                        // Tabs map to fixed icons. Any other destination falls through to the live
                        // icon.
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

@Composable
private fun MainNavHost(
    nav: NavHostController,
    padding: PaddingValues,
    repo: ValdaTraRepository,
    authRepo: AuthRepository,
    onLogout: () -> Unit,
    prefsPanelId: Long?,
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
    val panelId = prefsPanelId

    // Live is the start destination, so it is the first screen and the bottom of the back stack.
    NavHost(
        navController = nav,
        startDestination = Dest.Live.route,
        modifier = Modifier.padding(padding)
    ) {
        // The refresh intervals come from prefs. A change in prefs recomposes these routes with
        // the new value.
        composable(Dest.Live.route) {
            LiveRoute(panelId, authRepo, repo, liveIntervalSec)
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
        // This screen is reached from Settings, not from the bottom bar, so it shows the back
        // arrow.
        composable(Dest.SettingsPanels.route) {
            SettingsPanelsRoute(
                repo = repo,
                authRepository = authRepo,
                panels = panels,
                selectedPanelId = panelId,
                mainVm = mainVm
            )
        }
        // The route declares an "eventId" argument, set up by configureEventId, and the navigation
        // library parses it from the route.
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
