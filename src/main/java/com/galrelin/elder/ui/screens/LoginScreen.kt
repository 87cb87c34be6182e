package com.galrelin.elder.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galrelin.elder.AppContainer
import com.galrelin.elder.R
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.api.request.DeviceRegisterReq
import com.galrelin.elder.data.api.request.LoginReq
import com.galrelin.elder.data.api.request.SmsReq
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.ui.startBackground
import java.util.UUID
import kotlinx.coroutines.launch

/** 短信验证码登录：登录后保存令牌与用户、注册本机，然后进入首页。 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }

    fun sendCode() {
        if (phone.isBlank()) { message = "请输入手机号"; return }
        scope.launch {
            message = runCatching { AppContainer.api.sendSms(SmsReq(phone.trim())).unwrap(); "验证码已发送" }
                .getOrElse { it.message ?: "发送失败" }
        }
    }

    fun login() {
        if (phone.isBlank() || code.isBlank()) { message = if (phone.isBlank()) "请输入手机号" else "请输入验证码"; return }
        scope.launch {
            runCatching {
                val api = AppContainer.api
                val resp = api.login(LoginReq(phone.trim(), code.trim())).unwrap() ?: error("登录失败")
                // The token goes first: the family look-up below needs it.
                ElderPrefs.saveToken(context, resp.token)
                val familyId = resp.familyId ?: api.myFamilies().unwrap()?.firstOrNull()?.familyId ?: 0L
                ElderPrefs.saveUser(context, resp.userId, familyId, resp.role, resp.nickname)
                val deviceNo = ElderPrefs.getDeviceNo(context).ifBlank {
                    UUID.randomUUID().toString().also { ElderPrefs.saveDeviceNo(context, it) }
                }
                api.registerDevice(DeviceRegisterReq(deviceNo, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE)).unwrap()
            }.onSuccess {
                startBackground(context)
                onLoggedIn()
            }.onFailure { message = it.message ?: "登录失败" }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
        OutlinedTextField(
            value = phone, onValueChange = { phone = it },
            label = { Text(stringResource(R.string.phone)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code, onValueChange = { code = it },
                label = { Text(stringResource(R.string.sms_code)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.weight(1f),
            )
            OutlinedButton(onClick = ::sendCode) { Text("获取验证码") }
        }
        Button(onClick = ::login, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(stringResource(R.string.login), style = MaterialTheme.typography.titleLarge)
        }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error)
    }
}
