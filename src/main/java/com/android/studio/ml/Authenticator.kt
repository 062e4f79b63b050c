package com.android.studio.ml

/**
 * Stand-in for the sign-in service, a server that can't be had here: it holds where the user's
 * sign-in stands, and starts, and stays, signed out; nothing here signs anyone in.
 */
class Authenticator private constructor() {
  /** Where the sign-in stands. */
  private val authState: AuthState = AuthState.LoggedOut

  /** Whether an account is signed in, authorized or not. */
  val isLoggedIn: Boolean
    get() = authState is AuthState.LoggedIn || authState is AuthState.Authorized

  /** Signed in with an account ([LoggedIn]) is not enough to use the plug-in; [Authorized] is. */
  sealed class AuthState {
    object LoggedOut : AuthState()

    object Initializing : AuthState()

    object LoggingIn : AuthState()

    data class LoggedIn(val profileInfo: UserInfo) : AuthState()

    data class Authorized(val profileInfo: UserInfo) : AuthState()
  }

  /** The signed-in account. */
  data class UserInfo(val email: String)

  companion object {
    private val current = Authenticator()

    /** The sign-in of this IDE. */
    fun current(): Authenticator = current
  }
}
