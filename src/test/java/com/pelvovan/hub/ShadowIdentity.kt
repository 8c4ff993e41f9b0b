/*
 * Test-side stand-in for Google sign-in (Play services' Identity), which is not rebuilt: a
 * Robolectric shadow, enabled for every test in robolectric.properties. Its authorization
 * client hands each account that a test has [granted] its access token, with no consent step, and
 * refuses any other account as not signed in; its sign-in client's signOut completes.
 */
package com.pelvovan.hub

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class ShadowIdentity {
    companion object {
        /** Account name to the access token that its authorization grants. */
        val granted = HashMap<String, String>()

        private fun authorize(r: AuthorizationRequest): Task<AuthorizationResult> {
            val token = granted[r.account?.name] ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
            return Tasks.forResult(AuthorizationResult(null, token, null, r.requestedScopes.map { it.scopeUri }, null, null))
        }

        /** A [T] that answers the calls named in [answers]; any other call is unsupported. */
        private inline fun <reified T> client(vararg answers: Pair<String, (Array<Any?>) -> Any?>): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
                (answers.toMap()[m.name] ?: throw UnsupportedOperationException(m.name))(args ?: emptyArray())
            } as T

        @JvmStatic @Implementation fun getAuthorizationClient(c: Context): AuthorizationClient =
            client("authorize" to { a -> authorize(a[0] as AuthorizationRequest) })
        @JvmStatic @Implementation fun getAuthorizationClient(a: Activity): AuthorizationClient = getAuthorizationClient(a as Context)
        @JvmStatic @Implementation fun getSignInClient(c: Context): SignInClient = client("signOut" to { _ -> Tasks.forResult<Void>(null) })
    }
}
