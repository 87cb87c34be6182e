package com.galrelin.elder.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galrelin.elder.R
import com.galrelin.elder.data.api.request.NavAddress

/** Today's doses still to take, each with "taken" and "later"; refresh and, where given, the calendar. */
@Composable
fun MedicationCard(
    items: List<MedUiItem>,
    onOpenCalendar: (() -> Unit)?,
    onRefresh: () -> Unit,
    onToggle: (MedUiItem, Boolean) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.now_drug), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = onRefresh) { Text("刷新") }
                if (onOpenCalendar != null) TextButton(onClick = onOpenCalendar) { Text("服药日历") }
            }
            if (items.isEmpty()) Text("今天没有待吃的药")
            items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("${item.time} ${item.medicine}", style = MaterialTheme.typography.titleMedium)
                        if (item.dosage.isNotBlank()) Text(item.dosage)
                    }
                    Button(onClick = { onToggle(item, true) }) { Text("已吃") }
                    OutlinedButton(onClick = { onToggle(item, false) }) { Text("稍后") }
                }
            }
        }
    }
}

/** Saved places, each opening its route; "set home" where given. */
@Composable
fun NavCard(places: List<NavAddress>, onNavClick: (NavAddress) -> Unit, onEditHome: (() -> Unit)? = null) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("常去的地方", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                if (onEditHome != null) TextButton(onClick = onEditHome) { Text("设置家") }
            }
            if (places.isEmpty()) Text("还没有保存的地点")
            places.forEach { place ->
                OutlinedButton(onClick = { onNavClick(place) }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (place.type == "HOME") "${stringResource(R.string.nav_home)}：${place.name}" else place.name)
                }
            }
        }
    }
}

/** The call card's list; a tap asks before dialling, and targets listed twice are marked. */
@Composable
fun DuplicateTargetsContent(
    callTargets: MutableState<List<CallTarget>>,
    renamingTarget: MutableState<CallTarget>,
    renameInput: MutableState<String>,
    pendingCall: MutableState<Pair<String, String>>,
    duplicates: Set<CallTarget>,
) {
    CallTargetList(
        targets = callTargets.value,
        duplicates = duplicates,
        onRename = { renamingTarget.value = it; renameInput.value = it.alias },
        onDial = { pendingCall.value = it.displayName to it.phone },
    )
}

@Composable
fun CallTargetList(
    targets: List<CallTarget>,
    duplicates: Set<CallTarget>,
    onRename: (CallTarget) -> Unit,
    onDial: (CallTarget) -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("给家人打电话", style = MaterialTheme.typography.titleLarge)
        targets.forEach { target ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { onDial(target) }, modifier = Modifier.weight(1f)) {
                    Text(target.displayName + if (target in duplicates) "（重复）" else "", style = MaterialTheme.typography.titleMedium)
                }
                TextButton(onClick = { onRename(target) }) { Text("改名") }
            }
        }
    }
}
