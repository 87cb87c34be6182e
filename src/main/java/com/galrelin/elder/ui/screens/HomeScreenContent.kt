package com.galrelin.elder.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Reads and writes screen state held on the receiver, such as refreshing, showHomeEditor,
 * showSosConfirm and the rename fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private operator fun HomeScreenContent.invoke(innerPadding: PaddingValues) {
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                // The finally resets refreshing even if refreshAll throws or the coroutine is
                // cancelled, so the spinner cannot stay on.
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
                    // Weight 1 lets the title take the spare width, which pushes the icon buttons
                    // to the right edge.
                    Text("功能入口", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onOpenMedCalendar) {
                            Text("💊", style = MaterialTheme.typography.titleLarge)
                        }
                        val editLabel = "编辑"
                        // Only the question mark is clickable; the label below it just names the
                        // action.
                        Column {
                            Text(
                                "?",
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier
                                    .padding(end = ElderMetrics.GapMd)
                                    .clickable { showHomeEditor = true },
                            )
                            Text(editLabel, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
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
