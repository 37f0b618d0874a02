package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.SignInResult
import work.turma.app.core.loginRefusalMessage
import work.turma.app.core.sessionTokenFrom
import work.turma.app.core.signInError
import work.turma.app.core.signInResultFor
import work.turma.app.model.turmaJson
import work.turma.app.net.LoginRequest
import work.turma.app.net.OkResponse

/**
 * Sign-in: the hub's address, then user and password or the hub's single sign-on. [onSignedIn] runs
 * once the settings say the app is configured, whichever way that came about.
 */
@Composable
fun LoginScreen(onSignedIn: () -> Unit) {
    val c = (LocalContext.current.applicationContext as TurmaApplication).container
    val scope = rememberCoroutineScope()
    val hubUrl = remember { mutableStateOf(c.config.current.hubUrl) }
    var user by remember { mutableStateOf(c.config.current.user) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val configured = c.config.state.collectAsStateWithLifecycle().value.configured
    LaunchedEffect(configured) { if (configured) onSignedIn() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Sign in to Turma", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(hubUrl.value, { hubUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Hub URL") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            PrimaryButton("Sign in", {
                busy = true
                error = null
                scope.launch {
                    error = signInError(signIn(c, hubUrl.value, user.trim(), password))
                    busy = false
                }
            }, Modifier.fillMaxWidth(), enabled = !busy && user.isNotBlank() && password.isNotEmpty())
            GhostButton("Sign in with single sign-on", {
                error = null
                scope.launch {
                    runCatching { beginOidcLogin(c, hubUrl) }.onFailure {
                        error = (it as? IllegalStateException)?.message ?: signInError(SignInResult.Unreachable)
                    }
                }
            }, enabled = !busy)
        }
    }
}

/** `POST {base}api/login`; on success the hub's session is stored and the app is configured. */
private suspend fun signIn(c: AppContainer, hubUrl: String, user: String, password: String): SignInResult {
    // The hub URL is kept even when the sign-in fails, so it is there next time.
    c.config.save(c.config.current.copy(configured = false, hubUrl = hubUrl.trim(), user = user, password = "", sessionToken = ""))
    val base = c.config.current.baseUrl
    val body = turmaJson.encodeToString(LoginRequest.serializer(), LoginRequest(user, password))
        .toRequestBody("application/json".toMediaType())
    var token: String? = null
    val result = runCatching {
        withContext(Dispatchers.IO) {
            c.client.http.newCall(Request.Builder().url("${base}api/login").post(body).build()).execute().use { resp ->
                val result = signInResultFor(resp.code)
                if (result == SignInResult.Ok) {
                    token = sessionTokenFrom(resp.headers("Set-Cookie"))
                    return@use if (token == null) SignInResult.SessionRefused(resp.code) else result
                }
                // Anything but a plain credentials refusal shows the hub's own words when it gave some.
                val said = runCatching { turmaJson.decodeFromString(OkResponse.serializer(), resp.body!!.string()).error }
                    .getOrNull()
                if (result is SignInResult.HttpError && !said.isNullOrBlank()) {
                    SignInResult.HubRefused(loginRefusalMessage(said, resp.header("Retry-After")))
                } else result
            }
        }
    }.getOrElse { SignInResult.Unreachable }
    token?.let { c.config.save(c.config.current.copy(configured = true, sessionToken = it)) }
    return result
}
