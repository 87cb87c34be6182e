/*
 * Holds the elder home screen's state as Compose MutableStates, together with the actions that
 * change it, and lays the screen out as a pull-to-refresh LazyColumn. Taps set dialog flags or the
 * pending-call and rename states. Medication, invite and home-location actions run network calls
 * and then write new lists back into the states. Each state is reached two ways: section
 * composables receive the MutableState objects, and the delegated vars read and write those same
 * objects, so a change made through either name recomposes every reader. Refreshing raises a flag
 * around refreshAll and lowers it in a finally block.
 */
package com.galrelin.elder.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galrelin.elder.AppContainer
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.LocationHelper
import com.galrelin.elder.data.api.request.InviteItem
import com.galrelin.elder.data.api.request.NavAddress
import com.galrelin.elder.data.api.request.NavAddressSaveReq
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.ui.theme.ElderSosRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The home screen's state and actions. HomeScreen draws it through HomeScreenPullToRefreshContent,
 * which takes the MutableStates; the LazyColumn layout below reads the same states as properties.
 */
class HomeScreenContent(
    val scope: CoroutineScope,
    val context: Context,
    val onOpenMedCalendar: () -> Unit,
    val onOpenMap: (Double, Double, String) -> Unit,
) {
    /**
     * Each list starts empty and is replaced as a whole by refreshAll or the actions below;
     * composables read .value, so assigning a new list is what triggers recomposition.
     */
    val navList = mutableStateOf(emptyList<NavAddress>())
    val callTargets = mutableStateOf(emptyList<CallTarget>())
    val medItems = mutableStateOf(emptyList<MedUiItem>())
    val invites = mutableStateOf(emptyList<InviteItem>())
    /**
     * Dialog flags; the delegated vars further down read and write these same objects.
     */
    val sosConfirm = mutableStateOf(false)
    val homeEditor = mutableStateOf(false)
    /**
     * CallTarget.NONE is the starting rename target; the call section's onRename puts the tapped
     * target here.
     */
    val renaming = mutableStateOf(CallTarget.NONE)
    val renameText = mutableStateOf("")
    /**
     * Holds the name and number that onDial sets when a contact is tapped.
     */
    val pendingCall = mutableStateOf("" to "")
    val loading = mutableStateOf(false)
    val refreshingState = mutableStateOf(false)

    /**
     * Property delegates over the states above, so writing refreshing = true sets
     * refreshingState.value, and the reverse also holds.
     */
    var refreshing by refreshingState
    var showSosConfirm by sosConfirm
    var showHomeEditor by homeEditor
    var renamingTarget by renaming
    var renameInput by renameText

    /** Home first. */
    val displayNav: List<NavAddress> get() = navList.value.sortedByDescending { it.type == "HOME" }
    /**
     * Counts whatever medItems holds, so with 3 doses listed the sentence shows 3; the number
     * drops as taken doses are removed.
     */
    val todayPreview: String get() = "今天还有 ${medItems.value.size} 次药要吃"
    /**
     * Each call launches its own coroutine in scope, so rapid taps can run several reloads at
     * once.
     */
    val refreshMeds: () -> Unit = { scope.launch { medicationCardAction(context, medItems) } }
    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; runCatching swallows a
     * failed start, such as a device with no dialer, so the tap does nothing.
     */
    val openCallPortal: () -> Unit = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    /**
     * Dialing is deferred: this only records the name and number in pendingCall.
     */
    val onDial: (CallTarget) -> Unit = { pendingCall.value = it.displayName to it.phone }

    /**
     * Launches instead of suspending, so a click handler can call it directly; the action updates
     * medItems itself.
     */
    fun recordMed(item: MedUiItem, taken: Boolean) {
        scope.launch { medicationToggleAction(taken, item, context, medItems) }
    }

    /** [refreshAll] with [flag] raised meanwhile. */
    suspend fun refresh(flag: MutableState<Boolean>) {
        // Raised before the call so the indicator shows for the whole reload; finally lowers it
        // even if refreshAll throws or the scope is cancelled.
        flag.value = true
        try {
            refreshAll(context, navList, callTargets, medItems, invites)
        } finally {
            flag.value = false
        }
    }

    /** Joins the invite's family, stores it as the elder's family and reloads whom to call. */
    suspend fun acceptInvite(invite: InviteItem) {
        val msg = runCatching {
            // Server acceptance comes first; if it throws, none of the local changes below run and
            // the exception's message becomes the toast.
            AppContainer.api.acceptInvite(invite.id).unwrap()
            // Falls back to the stored family id when the invite carries none.
            val familyId = invite.familyId ?: ElderPrefs.getFamilyId(context)
            // Rewrites the stored user with the same id, role and nickname, so only the family id
            // changes.
            ElderPrefs.saveUser(context, ElderPrefs.getUserId(context), familyId, ElderPrefs.getRole(context), ElderPrefs.getNickname(context))
            // List minus removes the first element equal to invite, dropping it from the shown
            // invites.
            invites.value = invites.value - invite
            // Reloads the call targets because the family has changed, passing the current list to
            // loadCallTargets.
            callTargets.value = loadCallTargets(context, callTargets.value)
            "已加入「${invite.familyName}」"
        }.getOrElse { it.message ?: "操作失败" }
        toast(context, msg)
    }

    /** Saves the current location as the family's home; answers what to tell the elder. */
    suspend fun saveHome(address: String): String {
        // Without a location fix it returns at once, before any network call.
        val loc = LocationHelper.current(context) ?: return "无法获取当前位置"
        return runCatching {
            // Always saved with type HOME, the type that displayNav sorts to the front.
            val req = NavAddressSaveReq(ElderPrefs.getFamilyId(context), "HOME", "家", loc.first, loc.second, address)
            AppContainer.api.saveNav(req).unwrap()
            // Reloads the whole list from the server instead of patching it locally; a null list
            // becomes empty.
            navList.value = AppContainer.api.navList().unwrap().orEmpty()
            "已保存家的位置"
        }.getOrElse { it.message ?: "保存失败" }
    }
}

/**
 * Called as content(innerPadding). isRefreshing reads refreshing, so the spinner follows
 * refreshingState. onRefresh raises and lowers that flag around refreshAll with the same
 * try/finally as refresh().
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private operator fun HomeScreenContent.invoke(innerPadding: PaddingValues) {
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                try {
                    refreshAll(context, navList, callTargets, medItems, invites)
                } finally {
                    refreshing = false
                }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
    ) {
        // Four items in order: the header row, SOS and saved places, today's doses, and the call
        // list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(ElderMetrics.Gap),
            verticalArrangement = Arrangement.spacedBy(ElderMetrics.GapMd),
        ) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title the spare width, which pushes the icons to the
                    // right edge.
                    Text("功能入口", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onOpenMedCalendar) {
                            Text("💊", style = MaterialTheme.typography.titleLarge)
                        }
                        // Tapping the ? glyph opens the home editor; the label under it is not
                        // clickable.
                        Column {
                            Text(
                                "?",
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier
                                    .padding(end = ElderMetrics.GapMd)
                                    .clickable { showHomeEditor = true },
                            )
                            Text("编辑", style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
            // The SOS button only raises showSosConfirm, so a tap asks for confirmation instead of
            // sending anything here.
            item {
                HomeFunctionSection(
                    scope = scope,
                    context = context,
                    displayNav = displayNav,
                    onOpenMap = onOpenMap,
                    onSosManual = { showSosConfirm = true },
                )
            }
            item {
                HomePendingMedsItem(
                    medItems = medItems,
                    todayPreview = todayPreview,
                    refreshMeds = refreshMeds,
                    onRecord = { item, taken -> recordMed(item, taken) },
                )
            }
            // Renaming starts with the input prefilled from the target's current alias.
            item {
                HomeCallSection(
                    callTargets = callTargets,
                    openCallPortal = openCallPortal,
                    onRename = { target ->
                        renamingTarget = target
                        renameInput = target.alias
                    },
                    onDial = onDial,
                )
            }
        }
    }
}

/** SOS and the saved places (the LazyColumn layout's first card). */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun HomeFunctionSection(
    scope: CoroutineScope,
    context: Context,
    displayNav: List<NavAddress>,
    onOpenMap: (Double, Double, String) -> Unit,
    onSosManual: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ElderMetrics.GapMd)) {
        Button(
            onClick = onSosManual,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ElderSosRed),
        ) { Text("SOS", style = MaterialTheme.typography.displaySmall) }
        // A tapped place opens the map at its latitude, longitude and name.
        NavCard(displayNav, { onOpenMap(it.latitude, it.longitude, it.name) })
    }
}

@Composable
private fun HomePendingMedsItem(
    medItems: MutableState<List<MedUiItem>>,
    todayPreview: String,
    refreshMeds: () -> Unit,
    onRecord: (MedUiItem, Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ElderMetrics.GapMd)) {
        Text(todayPreview, style = MaterialTheme.typography.titleMedium)
        MedicationCard(medItems.value, null, refreshMeds, onRecord)
    }
}

@Composable
private fun HomeCallSection(
    callTargets: MutableState<List<CallTarget>>,
    openCallPortal: () -> Unit,
    onRename: (CallTarget) -> Unit,
    onDial: (CallTarget) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        // Counts equal CallTargets using CallTarget's equals and keeps those seen more than once.
        // For example, [A, B, A] gives the counts {A=2, B=1} and the duplicates {A}. This is
        // recomputed on each recomposition of this card.
        val duplicates = callTargets.value.groupingBy { it }.eachCount().filter { it.value > 1 }.keys
        CallTargetList(callTargets.value, duplicates, onRename, onDial)
        // Opens the system dialer with no number, through openCallPortal.
        TextButton(onClick = openCallPortal, modifier = Modifier.padding(horizontal = ElderMetrics.Gap)) { Text("拨号盘") }
    }
}
