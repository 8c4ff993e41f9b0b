/*
 * Wraps Google Identity authorization for the drive.file scope in an interactive mode and a silent
 * mode. The interactive path is pickAccount, then pickedAccount on the RC_PICK result, then start
 * with that account. If start launches consent, the RC_AUTH result is read back through
 * fromResult. silentToken sends the same request, blocks for up to 30 seconds, and maps every
 * failure to SyncError AUTH_EXPIRED. forgetAccount clears the cached token and both sign-in
 * sessions, and reasonOf turns exceptions into the short codes used in error callbacks and
 * SyncError details.
 */
package com.pelvovan.hub.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

/**
 * Auth do fluxo de sync: autorização do Google Identity com o escopo `drive.file`.
 * `start` pede a autorização com UI (lança o IntentSender de consentimento quando preciso);
 * `silentToken` obtém o token sem UI; `pickAccount`/`pickedAccount` cuidam da escolha de conta.
 */
object GoogleAuth {
    private val SCOPE = Scope("https://www.googleapis.com/auth/drive.file")
    /**
     * Request code for the consent IntentSender. The result handler must check it and pass the
     * returned data to fromResult.
     */
    const val RC_AUTH = 4711

    /**
     * Shared by start and silentToken, so both request the same single scope for the same account.
     */
    private fun request(account: String?): AuthorizationRequest {
        val b = AuthorizationRequest.builder().setRequestedScopes(listOf(SCOPE))
        // Conta informada ⇒ a autorização é pedida para ela.
        if (!account.isNullOrBlank()) b.setAccount(Account(account, "com.google"))
        return b.build()
    }

    /**
     * Request code for the account picker result, kept distinct from RC_AUTH so one
     * onActivityResult can tell the two apart.
     */
    const val RC_PICK = 4713

    /**
     * Abre o seletor de contas do sistema (gms AccountPicker), filtrado a contas Google
     * (`com.google`). O resultado volta em `onActivityResult` com o código [RC_PICK]; extraia a
     * conta por `pickedAccount(data)` e a passe em `start(account=…)`.
     */
    fun pickAccount(a: Activity, onError: (String) -> Unit) {
        try {
            val options = AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(listOf("com.google"))
                .setAlwaysShowAccountPicker(true) // mostra as contas MESMO NUM DEVICE COM UMA SÓ
                .build()
            a.startActivityForResult(AccountPicker.newChooseAccountIntent(options), RC_PICK)
        } catch (e: Exception) {
            // Failures are reported only by exception class name, prefixed with "picker:".
            onError("picker:${e.javaClass.simpleName}")
        }
    }

    /** Nome de conta escolhida no seletor (null se cancelou/sem resultado). */
    fun pickedAccount(data: Intent?): String? =
        data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.takeIf { it.isNotBlank() }

    fun start(a: Activity, account: String?, onToken: (String) -> Unit, onError: (String) -> Unit) {
        Identity.getAuthorizationClient(a).authorize(request(account))
            .addOnSuccessListener { res ->
                val pi = res.pendingIntent
                // A resolution means consent is still needed, so no token is available yet and it
                // arrives later through the RC_AUTH result. Otherwise the token goes to onToken,
                // or onError receives no_token if it is null.
                if (res.hasResolution() && pi != null) {
                    try { a.startIntentSenderForResult(pi.intentSender, RC_AUTH, null, 0, 0, 0) }
                    catch (e: Exception) { onError("launch:${e.javaClass.simpleName}") }
                } else onToken(res.accessToken ?: return@addOnSuccessListener onError("no_token"))
            }
            .addOnFailureListener { e -> onError(reasonOf(e)) }
    }

    /**
     * Call this with the data returned for RC_AUTH to read the access token granted after consent.
     */
    fun fromResult(ctx: Context, data: Intent?): AuthorizationResult =
        Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(data)

    /**
     * Token de acesso para a conta de backup, SEM UI. Lança SyncError(AUTH_EXPIRED) se o
     * consentimento é requerido, se não veio token ou se a autorização falhou.
     * Bloqueante — chamar numa thread de IO.
     */
    fun silentToken(ctx: Context, account: String?): String {
        val res = try {
            // A failure surfaces wrapped and a timeout has no cause, so reasonOf receives the
            // cause when there is one and the exception itself when there is not.
            Tasks.await(Identity.getAuthorizationClient(ctx).authorize(request(account)), 30, TimeUnit.SECONDS)
        } catch (e: Exception) { throw SyncError("AUTH_EXPIRED", reasonOf(e.cause ?: e)) }
        // Silent mode cannot show UI, so a pending consent is reported as expired auth instead of
        // being launched.
        if (res.hasResolution()) throw SyncError("AUTH_EXPIRED", "needs_user_consent")
        return res.accessToken ?: throw SyncError("AUTH_EXPIRED", "no_token")
    }

    /**
     * Limpa o token e a sessão de conta do app no device, para a próxima escolha de conta começar
     * do zero. Best-effort, nunca lança.
     */
    fun forgetAccount(ctx: Context, token: String?) {
        // (1) remove o token antigo do cache
        if (token != null) try { GoogleAuthUtil.clearToken(ctx, token) } catch (e: Exception) { /* best-effort */ }
        // (2) encerra a sessão do Identity
        try { Tasks.await(Identity.getSignInClient(ctx).signOut(), 10, TimeUnit.SECONDS) }
        catch (e: Exception) { /* best-effort */ }
        // (3) encerra a sessão do Google Sign-In
        try {
            // Like the two steps above, this step absorbs its own failure, so every step runs even
            // if an earlier one failed.
            Tasks.await(GoogleSignIn.getClient(ctx, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut(), 10, TimeUnit.SECONDS)
        } catch (e: Exception) { /* best-effort */ }
    }

    /**
     * An ApiException gives its status code, e.g. status 4 gives api_status_4. Any other throwable
     * gives its simple class name.
     */
    fun reasonOf(e: Throwable): String =
        if (e is ApiException) "api_status_${e.statusCode}" else e.javaClass.simpleName
}
