package com.galrelin.elder.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galrelin.elder.AppContainer
import com.galrelin.elder.R
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.LocationHelper
import com.galrelin.elder.data.api.request.InviteItem
import com.galrelin.elder.data.api.request.NavAddress
import com.galrelin.elder.data.api.request.NavAddressSaveReq
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.ui.dialEmergency
import kotlinx.coroutines.launch

object ElderMetrics {
    val Gap = 16.dp
    val GapMd = 12.dp
}

/** A family member to call; [alias] is the elder's own name for them, kept on this phone. */
data class CallTarget(val name: String, val phone: String, val alias: String = "") {
    val displayName get() = alias.ifBlank { name }

    companion object {
        /** No target: nothing is being renamed. */
        val NONE = CallTarget("", "")
    }
}

/** 首页：SOS、今日服药、给家人打电话、常去的地方；下拉刷新，顶部处理家庭邀请与退出登录。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onLoggedOut: () -> Unit, onMapSelect: (Double, Double, String) -> Unit, onMedCal: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val home = remember { HomeScreenContent(scope, context, onMedCal, onMapSelect) }
    LaunchedEffect(Unit) { home.refresh(home.loading) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.family_home)) },
            actions = {
                TextButton(onClick = { scope.launch { ElderPrefs.clearAuth(context); onLoggedOut() } }) { Text("退出登录") }
            },
        )
    }) { padding ->
        Column(Modifier.padding(padding)) {
            home.invites.value.forEach { invite ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("「${invite.familyName}」邀请您加入家庭", Modifier.weight(1f))
                        Button(onClick = { scope.launch { home.acceptInvite(invite) } }) { Text("接受") }
                    }
                }
            }
            PullToRefreshBox(
                isRefreshing = home.refreshing,
                onRefresh = { scope.launch { home.refresh(home.refreshingState) } },
                modifier = Modifier.weight(1f),
            ) {
                HomeScreenPullToRefreshContent(
                    onMedCal, scope, context, home.displayNav, onMapSelect, home.sosConfirm, home.medItems,
                    home.callTargets, home.renaming, home.renameText, home.pendingCall, home.homeEditor, home.loading,
                )(this)
            }
        }
    }
    HomeDialogs(home)
}

@Composable
private fun HomeDialogs(home: HomeScreenContent) {
    val context = home.context
    if (home.showSosConfirm) {
        ConfirmDialog("SOS", stringResource(R.string.sos_confirm), onDismiss = { home.showSosConfirm = false }) {
            home.showSosConfirm = false
            home.scope.launch {
                val loc = LocationHelper.current(context)
                val sent = AppContainer.locationRepo.sos(ElderPrefs.getElderId(context), loc?.first ?: 0.0, loc?.second ?: 0.0)
                toast(context, if (sent) context.getString(R.string.sos_notif_text) else "网络不好，SOS 发送失败，请重试")
            }
        }
    }
    val (callName, callPhone) = home.pendingCall.value
    if (callPhone.isNotEmpty()) {
        ConfirmDialog("打电话", "给 $callName 打电话？\n$callPhone", onDismiss = { home.pendingCall.value = "" to "" }) {
            home.pendingCall.value = "" to ""
            dialEmergency(context, callPhone)
        }
    }
    if (home.renamingTarget != CallTarget.NONE) {
        ConfirmDialog("改名", null, onDismiss = { home.renamingTarget = CallTarget.NONE }, field = home.renameText) {
            val target = home.renamingTarget
            home.callTargets.value = home.callTargets.value.map { if (it.phone == target.phone) it.copy(alias = home.renameInput.trim()) else it }
            home.renamingTarget = CallTarget.NONE
        }
    }
    if (home.showHomeEditor) {
        val address = remember { mutableStateOf("") }
        ConfirmDialog("把当前位置设为家", "可填写地址", onDismiss = { home.showHomeEditor = false }, field = address) {
            home.showHomeEditor = false
            home.scope.launch { toast(context, home.saveHome(address.value.trim())) }
        }
    }
}

@Composable
private fun ConfirmDialog(
    title: String,
    text: String?,
    onDismiss: () -> Unit,
    field: MutableState<String>? = null,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                if (text != null) Text(text)
                if (field != null) OutlinedTextField(value = field.value, onValueChange = { field.value = it }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

/** Pull to refresh: saved places, call targets, today's doses and pending invites; a part that fails keeps its last value. */
suspend fun refreshAll(
    context: Context,
    navList: MutableState<List<NavAddress>>,
    callTargets: MutableState<List<CallTarget>>,
    medItems: MutableState<List<MedUiItem>>,
    invites: MutableState<List<InviteItem>>,
) {
    runCatching { navList.value = AppContainer.api.navList().unwrap().orEmpty() }
    runCatching { callTargets.value = loadCallTargets(context, callTargets.value) }
    medicationCardAction(context, medItems)
    runCatching { invites.value = AppContainer.api.pendingInvites().unwrap().orEmpty() }
}

/** The stored family's members with a phone, the elder aside, keeping the aliases of [old]. */
suspend fun loadCallTargets(context: Context, old: List<CallTarget>): List<CallTarget> {
    val aliases = old.associate { it.phone to it.alias }
    val me = ElderPrefs.getElderId(context)
    val members = AppContainer.api.familyDetail(ElderPrefs.getFamilyId(context)).unwrap()?.members.orEmpty()
    return members.filter { !it.phone.isNullOrBlank() && it.userId != me }.map {
        val phone = it.phone.orEmpty()
        CallTarget(it.relation.ifBlank { it.role }, phone, aliases[phone].orEmpty())
    }
}
