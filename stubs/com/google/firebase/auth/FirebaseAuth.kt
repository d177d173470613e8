// Plain stand-in for Firebase Authentication (com.google.firebase.auth, a hosted sign-in service):
// accounts live in memory for the life of the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface AuthResult {
    val user: FirebaseUser?
}

class FirebaseUser internal constructor(val uid: String, email: String, internal val password: String) {
    var email: String? = email
        private set

    fun updateEmail(email: String): Task<Void?> {
        if (FirebaseAuth.getInstance().accounts.any { it.email == email && it !== this }) {
            return Tasks.forException(Exception("The email address is already in use by another account."))
        }
        this.email = email
        return Tasks.forResult(null)
    }
}

class FirebaseAuth private constructor() {
    internal val accounts = ArrayList<FirebaseUser>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Returns an already completed Task and sets currentUser before returning, whereas the hosted
     * service completes asynchronously.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (password.length < 6) return Tasks.forException(Exception("The given password is invalid."))
        if (accounts.any { it.email == email }) {
            return Tasks.forException(Exception("The email address is already in use by another account."))
        }
        return signedIn(FirebaseUser(UUID.randomUUID().toString(), email, password).also { accounts.add(it) })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        accounts.firstOrNull { it.email == email && it.password == password }?.let { signedIn(it) }
            ?: Tasks.forException(Exception("The password is invalid or the user does not have a password."))

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(object : AuthResult {
            override val user = user
        })
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
