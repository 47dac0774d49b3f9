/*
 * Keeps sample accounts, rooms and a blacklist in memory for the process, and simulates room
 * members around the player's position. Each public list exposes its private mutable list as a
 * read-only List, so readers see later changes while writes go through the add, remove and update
 * functions. createMembers sizes a roster from the room's capacity, puts the player first and
 * fills the rest from makeOneMember, dropping blacklisted nicknames. makeOneMember is seeded from
 * room id and index, so repeated calls return the same member.
 */
package com.dorbevia.tracker.data

import com.dorbevia.tracker.model.BlacklistEntry
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.RoomMember
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.model.UserAccount
import kotlin.random.Random

object FakeDataSource {

    // ── Mutable account store ────────────────────────────────────────────────
    private val _accounts = mutableListOf(
        UserAccount("u1", "13800138000", "123456", "猎狐队长", Role.SUPER_ADMIN),
        UserAccount("u2", "13900139000", "123456", "夜行者", Role.GAME_ADMIN),
        UserAccount("u3", "13700137000", "123456", "小狐狸", Role.PLAYER),
        UserAccount("u4", "13600136000", "123456", "追风少年", Role.PLAYER)
    )
    val accounts: List<UserAccount> get() = _accounts

    // ── Mutable room store ────────────────────────────────────────────────────
    private fun nowPlus(minutes: Long) =
        System.currentTimeMillis() + minutes * 60_000L

    /**
     * Start times are computed once, when this object is first used; nowPlus(3) means three
     * minutes after that moment and is not refreshed.
     */
    private val _rooms = mutableListOf(
        GameRoom(
            id              = "r1",
            name            = "猎狐 1 号战场",
            description     = "城市巷战 · 实时定位对抗",
            maxMembers      = 8,
            startMode        = StartMode.FULL_AND_TIME,
            startTime = nowPlus(3),
            ownerId         = "u1",
            ownerName       = "猎狐队长"
        ),
        GameRoom(
            id              = "r2",
            name            = "猎狐 2 号战场",
            description     = "丛林潜伏 · 团队协作",
            maxMembers      = 5,
            startMode        = StartMode.TIME,
            startTime = nowPlus(2),
            ownerId         = "u2",
            ownerName       = "夜行者"
        ),
        GameRoom(
            id              = "r3",
            name            = "夜间竞技场",
            description     = "限时开放 · 高倍积分",
            maxMembers      = 12,
            startMode        = StartMode.FULL,
            startTime = null,
            ownerId         = "u1",
            ownerName       = "猎狐队长"
        ),
        GameRoom(
            id              = "r4",
            name            = "新手训练场",
            description     = "熟悉规则 · 自由练习",
            maxMembers      = 3,
            startMode        = StartMode.FULL_AND_TIME,
            startTime = nowPlus(5),
            ownerId         = "u2",
            ownerName       = "夜行者"
        )
    )
    val rooms: List<GameRoom> get() = _rooms
    /**
     * Starts at the seeded count of 4, so the first nextRoomId returns r5; removeRoom never lowers
     * it, so ids are not reused.
     */
    private var roomSeq = _rooms.size

    // ── Mutable blacklist store ───────────────────────────────────────────────
    private val _blacklist: MutableList<BlacklistEntry> = mutableListOf()
    val blacklist: List<BlacklistEntry> get() = _blacklist

    // ── Generated member pools ────────────────────────────────────────────────
    private val nicknames = listOf(
        "疾风", "影子", "雷霆", "孤狼", "飞鹰", "猎豹", "烈焰", "寒冰",
        "幽灵", "闪电", "磐石", "赤兔", "青蛇", "白虎", "朱雀", "玄武"
    )
    private val colors = listOf(
        0xFFEF5350L, 0xFFAB47BCL, 0xFF5C6BC0L, 0xFF29B6F6L,
        0xFF26A69AL, 0xFF9CCC65L, 0xFFFFCA28L, 0xFFFF7043L
    )

    /**
     * Entries are unique by id; adding an id already present does nothing.
     */
    fun addToBlacklist(entry: BlacklistEntry) {
        if (_blacklist.none { it.id == entry.id }) {
            _blacklist.add(entry)
        }
    }

    fun removeFromBlacklist(id: String) {
        _blacklist.removeAll { it.id == id }
    }

    /**
     * Matches by nickname, the same field createMembers filters generated members on.
     */
    fun isBlacklisted(nickname: String): Boolean =
        _blacklist.any { it.nickname == nickname }

    // ── Mutable store mutations ───────────────────────────────────────────────
    fun addRoom(room: GameRoom) { _rooms.add(room) }
    fun removeRoom(id: String) { _rooms.removeAll { it.id == id } }
    fun addAccount(account: UserAccount) { _accounts.add(account) }
    fun nextRoomId(): String = "r${++roomSeq}"

    fun updateAccountRole(userId: String, role: Role) {
        val idx = _accounts.indexOfFirst { it.id == userId }
        // Replaces the element with a copy; an unknown userId is ignored.
        if (idx >= 0) _accounts[idx] = _accounts[idx].copy(role = role)
    }

    fun createMembers(
        roomId: String,
        selfNickname: String,
        selfLat: Double,
        selfLon: Double,
        initialCount: Int = -1   // -1 = fill all slots; otherwise this many, capped at maxMembers
    ): List<RoomMember> {
        val room = rooms.find { it.id == roomId }
        // A room id not in the store falls back to a capacity of 4.
        val maxCap = room?.maxMembers ?: 4
        // For a room of 5, initialCount -1 or 0 gives 5, 2 gives 2, and 9 is capped to 5.
        val spawnCount = if (initialCount > 0) initialCount.coerceAtMost(maxCap) else maxCap
        val result = mutableListOf<RoomMember>()

        result.add(RoomMember("self", selfNickname, selfLat, selfLon, 0xFF66BB6A))

        // Self takes one slot; the rest are generated members, skipping blacklisted nicknames
        for (i in 1 until spawnCount) {
            val member = makeOneMember(roomId, i, selfLat, selfLon)
            if (member.nickname !in _blacklist.map { it.nickname }) {
                result.add(member)
            }
        }
        return result
    }

    fun makeOneMember(roomId: String, index: Int, selfLat: Double, selfLon: Double): RoomMember {
        // The same room id and index always give the same seed, hence the same offset, nickname
        // and colour.
        val rnd = Random(index * 31 + roomId.hashCode())
        val bearing = rnd.nextDouble(0.0, 2 * Math.PI)
        // Distance in metres, in a random direction.
        val dist = rnd.nextDouble(25.0, 160.0)
        // One degree of latitude is taken as 111,320 m, so 111.32 m north adds 0.001 degrees.
        val dLat = dist * Math.cos(bearing) / 111_320.0
        // Longitude degrees narrow by cos(latitude); at 60 degrees cos is 0.5, so the same
        // eastward metres become twice as many degrees.
        val dLon = dist * Math.sin(bearing) /
            (111_320.0 * Math.cos(Math.toRadians(selfLat)))
        // Ids look like r1_m3. With step 3 over 8 colours, only 8 consecutive indices get distinct
        // colours, so a 12-slot room such as r3 repeats them.
        return RoomMember(
            id = "${roomId}_m$index",
            nickname = nicknames[Math.floorMod(index * 7 + roomId.hashCode(), nicknames.size)],
            latitude = selfLat + dLat,
            longitude = selfLon + dLon,
            avatarColor = colors[Math.floorMod(roomId.hashCode() + index * 3, colors.size)]
        )
    }
}
