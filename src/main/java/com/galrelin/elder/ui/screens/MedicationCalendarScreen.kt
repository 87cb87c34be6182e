package com.galrelin.elder.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galrelin.elder.AppContainer
import com.galrelin.elder.data.api.request.ElderTodayResp

private val STATUS_TEXT = mapOf("PENDING" to "待服", "TAKEN" to "已服", "SNOOZED" to "稍后提醒", "MISSED" to "漏服")

/** 今日服药：每个计划的药名、剂量、服药时间，以及各次记录的状态。 */
@Composable
fun MedicationCalendarScreen(onBack: () -> Unit) {
    val today by produceState<ElderTodayResp?>(null) { value = AppContainer.medicationRepo.elderToday() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedButton(onClick = onBack) { Text("返回") }
        Text("今日服药", style = MaterialTheme.typography.headlineMedium)
        val resp = today ?: return@Column Text("加载中…")
        if (resp.plans.isEmpty()) Text("今天没有服药计划")
        resp.plans.forEach { plan ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${plan.medicine} ${plan.dosage}", style = MaterialTheme.typography.titleLarge)
                    if (plan.usageRule.isNotBlank()) Text(plan.usageRule)
                    Text("服药时间：" + plan.timeList().joinToString("、"))
                    resp.records.filter { it.planId == plan.id }.forEach { record ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(record.scheduledHHmm(), style = MaterialTheme.typography.titleMedium)
                            Text(STATUS_TEXT[record.status] ?: record.status, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
