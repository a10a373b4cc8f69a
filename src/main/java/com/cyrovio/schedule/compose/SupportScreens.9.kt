package com.cyrovio.schedule.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import com.cyrovio.schedule.core.network.AppApi
import kotlin.Unit

// State setters and recomposition restart callbacks for the support screens.
private fun signinScreenLambda13(model: AppViewModel, i: Int): (Composer, Int) -> Unit = { composer, changed ->
    SigninScreen(model = model, composer = composer, i = updateChangedFlags(i or 1))
}

/**
 * Restart callback: the runtime's own changed argument is ignored, and the captured flags are
 * reused with bit 0 set, which forces this screen to recompose instead of skipping.
 */
private fun deviceBindScreenLambda4(vm: AppViewModel, i: Int): (Composer, Int) -> Unit = { composer, it ->
    DeviceBindScreen(vm = vm, composer = composer, i = updateChangedFlags(i or 1))
}

/**
 * Each setter writes the value straight into its state, so readers recompose on the next value.
 * Nothing is trimmed or checked here.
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
 * Same restart pattern as the device-bind screen: bit 0 forces recomposition with the captured
 * view model.
 */
private fun dormSignEmailScreenLambda47(vm: AppViewModel, i: Int): (Composer, Int) -> Unit = { composer, it ->
    DormSignEmailScreen(vm = vm, composer = composer, i = updateChangedFlags(i or 1))
}

private fun deviceBindScreenLambda2(mutableState: MutableState<String>): (String) -> Unit {
    return { it ->
        mutableState.value = it
    }
}

private fun debugScreenLambda7(vm: AppViewModel, i: Int): (Composer, Int) -> Unit = { composer, changed ->
    DebugScreen(vm = vm, composer = composer, i = updateChangedFlags(i or 1))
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
 * The list is replaced whole, and an empty list is stored as given.
 */
private fun shareAppScreenLambda5(mutableState: MutableState<List<AppApi.ShareLink>>): (List<AppApi.ShareLink>) -> Unit {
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
 * The captured vm is passed as the model parameter, and bit 0 on the captured flags keeps the
 * restart from skipping.
 */
private fun shareAppScreenLambda19(vm: AppViewModel, i: Int): (Composer, Int) -> Unit = { composer, changed ->
    ShareAppScreen(model = vm, composer = composer, i = updateChangedFlags(i or 1))
}
