package com.dorbevia.tracker.session

import com.dorbevia.tracker.data.remote.ScoreDto

/** 终局结果：排名与结束原因。 */
data class GameOverResult(
    /** 排名 */
    val ranking: List<ScoreDto>,
    /** 结束原因 */
    val reason: String
)
