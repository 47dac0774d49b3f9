/*
 * Callable wrapper that asks the view model to start the game.
 */
package com.dorbevia.tracker.ui.room

internal class StartGameAction(
    private val viewModel: RoomViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startGame()
    }
}
