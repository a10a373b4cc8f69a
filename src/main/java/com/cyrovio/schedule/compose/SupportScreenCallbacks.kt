/*
 * Builds small closures for the support screens: setters that copy a received value into a
 * caller-supplied MutableState, and wrappers that re-invoke a screen composable with a captured
 * view model. Writing MutableState.value notifies Compose, so composables that read that state
 * recompose with the new value. Each setter keeps only the one state object it was given, and the
 * closures share no other state.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.network.AppApi
import kotlin.Unit

// State setters and recomposition restart callbacks for the support screens.
private fun signinScreenRestart(model: AppViewModel, i: Int): @Composable () -> Unit = {
    SigninScreen(model = model)
}

/**
 * Restart callback: re-invokes the screen with the captured view model; the Compose compiler
 * passes the composer and changed flags itself.
 */
private fun deviceBindScreenRestart(vm: AppViewModel, i: Int): @Composable () -> Unit = {
    DeviceBindScreen(vm = vm)
}

/**
 * Each call replaces the whole stored string, so the last value passed wins: calls with "a" and
 * then "ab" leave "ab".
 */
private fun dormSignEmailScreenLambda20(mutableState: MutableState<String>): (String) -> Unit {
    return { to ->
        mutableState.value = to
    }
}

private fun dormSignEmailScreenLambda26(mutableState: MutableState<String>): (String) -> Unit {
    return { to ->
        mutableState.value = to
    }
}

private fun dormSignEmailScreenLambda32(mutableState: MutableState<String>): (String) -> Unit {
    return { to ->
        mutableState.value = to
    }
}

private fun dormSignEmailScreenLambda44(mutableState: MutableState<String>): (String) -> Unit {
    return { to ->
        mutableState.value = to
    }
}

/**
 * Same restart pattern as the device-bind screen.
 */
private fun dormSignEmailScreenRestart(vm: AppViewModel, i: Int): @Composable () -> Unit = {
    DormSignEmailScreen(vm = vm)
}

private fun deviceBindMessageSetter(mutableState: MutableState<String>): (String) -> Unit {
    return { it ->
        mutableState.value = it
    }
}

/**
 * Re-calls DebugScreen with the captured vm; the Int argument plays no part in what the lambda
 * does.
 */
private fun debugScreenRestart(vm: AppViewModel, i: Int): @Composable () -> Unit = {
    DebugScreen(vm = vm)
}

private fun debugScreenLambda2(mutableState: MutableState<String>): (String) -> Unit {
    return {
        mutableState.value = it
    }
}

private fun debugScreenLambda5(mutableState: MutableState<String>): (String) -> Unit {
    return {
        mutableState.value = it
    }
}

fun shareAppScreenLambda2(mutableState: MutableState<String>): (String) -> Unit {
    return { to: String ->
        mutableState.value = to
    }
}

/**
 * The received list reference becomes the new value as it stands, whether it is empty or not.
 */
private fun shareLinksSetter(mutableState: MutableState<List<AppApi.ShareLink>>): (List<AppApi.ShareLink>) -> Unit {
    return { list: List<AppApi.ShareLink> ->
        mutableState.value = list
    }
}

private fun shareAppScreenLambda8(mutableState: MutableState<String>): (String) -> Unit {
    return { to: String ->
        mutableState.value = to
    }
}

fun shareAppScreenLambda14(mutableState: MutableState<String>): (String) -> Unit {
    return { to: String ->
        mutableState.value = to
    }
}

/**
 * The captured vm is passed as the model parameter.
 */
private fun shareAppScreenRestart(vm: AppViewModel, i: Int): @Composable () -> Unit = {
    ShareAppScreen(model = vm)
}
