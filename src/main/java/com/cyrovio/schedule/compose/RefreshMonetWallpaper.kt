/*
 * Asks the view model to refresh Monet colors after a wallpaper change.
 */
package com.cyrovio.schedule.compose

private suspend fun refreshMonetWallpaper(vm: AppViewModel) {
    vm.refreshMonetAfterWallpaperChange()
}
