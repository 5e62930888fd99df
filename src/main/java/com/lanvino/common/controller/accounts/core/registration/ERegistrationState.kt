/*
 * The registration states that Accounts moves an account between.
 */
package com.lanvino.common.controller.accounts.core.registration

enum class ERegistrationState { Unregistered, Registering, Registered, RegistrationFailed }
