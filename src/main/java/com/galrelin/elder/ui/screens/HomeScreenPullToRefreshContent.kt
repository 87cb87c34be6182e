/*
 * Builds the scrollable home screen: a large SOS button, today's date, a medication card, a card
 * for repeated call targets, a navigation card and a spinner while loading. The class holds
 * callbacks and MutableState holders that the caller owns. It reads some of them and writes
 * others, such as showSosConfirm and showHomeEditor, and the caller reacts on the next
 * recomposition. Medication refresh and toggle work runs as coroutines on the supplied scope, and
 * the results land in medItems.
 */
package com.galrelin.elder.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrelin.elder.data.api.request.NavAddress
import com.galrelin.elder.ui.theme.ElderSosRed
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every holder is shared with the caller, so a write here, such as a flag set on a tap, is visible
 * to the caller's code and triggers recomposition there.
 */
class HomeScreenPullToRefreshContent(
    private val onOpenMedCalendar: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val displayNav: List<NavAddress>,
    private val onOpenMap: (Double, Double, String) -> Unit,
    private val showSosConfirm: MutableState<Boolean>,
    private val medItems: MutableState<List<MedUiItem>>,
    private val callTargets: MutableState<List<CallTarget>>,
    private val renamingTarget: MutableState<CallTarget>,
    private val renameInput: MutableState<String>,
    private val pendingCall: MutableState<Pair<String, String>>,
    private val showHomeEditor: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        // verticalScroll comes before padding, so the 16dp padding sits inside the scrolling
        // content and scrolls with it.
        Column(modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(
                    rememberScrollState(),
                ).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(modifier = Modifier.fillMaxWidth(),horizontalAlignment = Alignment.CenterHorizontally) {
                // The 180dp outer box around the 160dp circle leaves 10dp of space above and below
                // the button.
                Box(modifier = Modifier.height(180.dp),contentAlignment = Alignment.Center) {
                    // Tapping the circle places no call itself. It only sets showSosConfirm to
                    // true and leaves the confirmation to whoever observes that flag.
                    Box(modifier = 
                        Modifier
                            .size(160.dp)
                            .clip(CircleShape)
                            .background(ElderSosRed)
                            .clickable { showSosConfirm.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(imageVector = Icons.Filled.Warning,contentDescription = null,modifier = Modifier.size(40.dp),tint = Color.White)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(text = "SOS",color = Color.White,fontWeight = FontWeight.Bold,style = MaterialTheme.typography.displayLarge)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The date is read from the device clock on each recomposition. Month and day are
                // unpadded, and EEEE with Locale.CHINA gives the full Chinese weekday name.
                Text(text = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE",Locale.CHINA)),color = MaterialTheme.colorScheme.onSurfaceVariant,style = MaterialTheme.typography.titleMedium)
            }
            // Both actions are launched on the shared scope and receive medItems, so they can
            // replace the list that this card reads on the next recomposition.
            MedicationCard(
                medItems.value,
                onOpenMedCalendar,
                { scope.launch { medicationCardAction(context, medItems) } },
                { item, checked -> scope.launch { medicationToggleAction(checked, item, context, medItems) } },
            )
            // The card appears whenever any target exists, even if the duplicate set computed
            // below is empty.
            if (callTargets.value.isNotEmpty()) {
                // Call targets that occur more than once
                val duplicates = callTargets.value.groupingBy { it }.eachCount().filter { it.value > 1 }.keys
                Spacer(modifier = Modifier.height(12.dp))
                Card(modifier = Modifier.fillMaxWidth(),shape = RoundedCornerShape(16.dp),colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),border = BorderStroke(1.dp,Color(0xFFE3EAE5)),elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                    // The mutable holders are passed through so that renaming and pending-call
                    // changes made inside reach the caller's state.
                    DuplicateTargetsContent(callTargets,renamingTarget,renameInput,pendingCall,duplicates,)
                }
            }
            // A tapped address is forwarded as latitude, longitude and name, in that order. The
            // edit action only sets showHomeEditor.
            NavCard(displayNav, { addr -> onOpenMap(addr.latitude, addr.longitude, addr.name) }, { showHomeEditor.value = true })
            // The spinner is a row at the end of the column, not an overlay, so it may sit below
            // the visible area until the user scrolls.
            if (loading.value) {
                Box(modifier = Modifier.fillMaxWidth(),contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
