/*
 * Holds the fixed pieces of the room waiting screen (button labels, a stop icon, a delete icon and
 * one complete cancel button), each wrapped once in a composable lambda instance. The screen can
 * then pass the same object on every recomposition instead of building a new lambda each time.
 * All are typed (Composer, Int) and take no receiver, also those shown in button content slots
 * that lay out in a Row: a composable lambda with a RowScope parameter, wrapped once more here,
 * fails the Compose runtime's cast to Function3 (Kotlin reads its arity as 2). None of them read
 * state or depend on each other, and tracked = false reflects that.
 */
package com.dorbevia.tracker.ui.room

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas of the room waiting screen, created once under fixed keys and shared.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsRoomWaitingScreenKt {
    /**
     * Only the cancel label text, without a receiver, for a slot that supplies its own button
     * around it.
     */
    internal val cancelLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -952078381,
        tracked = false,
        block = @Composable {
            Text("取消")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Unlike cancelLabel, this one is the whole cancel TextButton with its label.
     */
    internal val cancelButton: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1799429850,
        tracked = false,
        block = @Composable {
            TextButton(
                onClick = {},
                content = { Text("取消") }
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The start, arrive and continue labels (startTimerLabel, arrivedLabel and resumeTimerLabel)
     * differ only in text and key, so each key must stay unique to tell their slots apart.
     */
    internal val startTimerLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1513903555,
        tracked = false,
        block = @Composable {
            Text("开始计时")
        }
    ) as Function2<Composer, Int, Unit>

    internal val arrivedLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -47186882,
        tracked = false,
        block = @Composable {
            Text("车到了")
        }
    ) as Function2<Composer, Int, Unit>

    internal val resumeTimerLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -874834844,
        tracked = false,
        block = @Composable {
            Text("继续计时")
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The icon is fixed at 18 dp so it fits inside a button row, and its content description is
     * the text accessibility services announce.
     */
    internal val stopIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1659530597,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Default.Stop,
                contentDescription = "结束",
                modifier = Modifier.size(18.dp)
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * Shows the same close text as closeButtonLabel, for a slot that is not a row.
     */
    internal val closeText: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -671860859,
        tracked = false,
        block = @Composable {
            Text("关闭")
        }
    ) as Function2<Composer, Int, Unit>

    // Label of the close text button.
    internal val closeButtonLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1369642471,
        tracked = false,
        block = @Composable {
            Text("关闭")
        }
    ) as Function2<Composer, Int, Unit>

    // Delete icon of the remove button.
    internal val removeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -854649235,
        tracked = false,
        block = @Composable {
            Icon(Icons.Default.Delete, "移除")
        }
    ) as Function2<Composer, Int, Unit>
}
