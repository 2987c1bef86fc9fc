/*
 * Keeps the app's UI settings in one SharedPreferences instance and exposes them as read-only
 * StateFlows for callers to collect. Each flow is seeded once during construction by a load
 * function that returns defaults when the read throws a RuntimeException. Setters build the next
 * value, write it to storage, and only then publish it to the flow. The core UI preferences are
 * written together as one UiPrefs, while the tab bar, focus noise and timeblock length each have
 * their own key and are written on their own.
 */
package com.bradelor.ordo.data

import android.content.Context
import android.content.SharedPreferences
import com.bradelor.ordo.core.NoisePrefs
import com.bradelor.ordo.core.SwipeAction
import com.bradelor.ordo.core.TIMEBLOCK_DEFAULT_MINUTES
import com.bradelor.ordo.core.TabbarPrefs
import com.bradelor.ordo.core.ThemeMode
import com.bradelor.ordo.core.UiPrefs
import com.bradelor.ordo.core.clampTimeblockMinutes
import com.bradelor.ordo.core.clampVolume
import com.bradelor.ordo.core.isValidNoiseType
import com.bradelor.ordo.core.parseNoisePrefs
import com.bradelor.ordo.core.parseTabbarPrefs
import com.bradelor.ordo.core.serializeNoisePrefs
import com.bradelor.ordo.core.serializeTabbarPrefs
import com.bradelor.ordo.core.timeblockMinutes
import com.bradelor.ordo.core.uiPrefsOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// UI settings kept in one shared-prefs file (`ordo_settings`) and exposed as
// StateFlows: swipe actions, reduce motion, theme, home tiles, the Today
// toggles, the tab bar, focus noise and the timeblock length. A storage read
// failure degrades to the default instead of crashing.
class OrdoSettings(private val prefs: SharedPreferences) {

    /**
     * load() runs while the object is being constructed, so collectors see the stored values from
     * the first emission rather than a default that changes a moment later.
     */
    private val _state = MutableStateFlow(load())
    val state = _state.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        // The same three steps recur in every UiPrefs setter: copy, persist, publish. persist has
        // no try/catch, so if edit() throws, the exception leaves the setter before the flow is
        // updated and the old value stays.
        val next = _state.value.copy(themeMode = mode)
        persist(next)
        _state.value = next
    }

    fun setNextTaskOngoing(on: Boolean) {
        val next = _state.value.copy(nextTaskOngoing = on)
        persist(next)
        _state.value = next
    }

    fun setHomeTiles(on: Boolean) {
        val next = _state.value.copy(homeTiles = on)
        persist(next)
        _state.value = next
    }

    /**
     * This property reads from the current state rather than from storage, and its setter follows
     * the same persist-then-publish order as the setX functions.
     */
    var homeTilesCollapsed: Boolean
        get() = _state.value.homeTilesCollapsed
        set(collapsed) {
            val next = _state.value.copy(homeTilesCollapsed = collapsed)
            persist(next)
            _state.value = next
        }

    // Today card visibility toggles, stored as plain booleans.
    fun setTodayShowOverdue(on: Boolean) {
        val next = _state.value.copy(todayShowOverdue = on)
        persist(next)
        _state.value = next
    }

    fun setTodayShowUpcoming(on: Boolean) {
        val next = _state.value.copy(todayShowUpcoming = on)
        persist(next)
        _state.value = next
    }

    /**
     * withSwipe signals a rejected change by returning null. In that case nothing is written, the
     * flow is unchanged, and the caller gets false.
     */
    fun setSwipe(fromStart: Boolean, action: SwipeAction): Boolean {
        val next = _state.value.withSwipe(fromStart, action) ?: return false
        persist(next)
        _state.value = next
        return true
    }

    fun setReduceMotion(on: Boolean) {
        val next = _state.value.copy(reduceMotion = on)
        persist(next)
        _state.value = next
    }

    // Two persisted tab bar slots, stored under ordo.tabbar.
    private val _tabbar = MutableStateFlow(loadTabbar())
    val tabbar = _tabbar.asStateFlow()

    fun setTabbar(slot4: String, slot5: String): TabbarPrefs {
        // Round-tripping through serialize and parse normalizes the slots exactly as a later
        // loadTabbar would read them. The returned and published value can therefore differ from
        // the arguments passed in.
        val next = parseTabbarPrefs(serializeTabbarPrefs(TabbarPrefs(slot4, slot5)))
        try {
            prefs.edit().putString(TABBAR_KEY, serializeTabbarPrefs(next)).apply()
        } catch (e: RuntimeException) {
            // Storage unavailable → degrade to in-memory only for this session.
        }
        _tabbar.value = next
        return next
    }

    fun setTabbarSlot(slot: Int, value: String): TabbarPrefs {
        val cur = _tabbar.value
        // Only slot 4 is special-cased. Any other number, such as 5 or even 3, replaces slot5.
        return if (slot == 4) setTabbar(value, cur.slot5) else setTabbar(cur.slot4, value)
    }

    // Timeblock length in minutes, stored as text; a read failure falls back
    // to 60 and writes are clamped.
    private val _timeblockMinutes = MutableStateFlow(loadTimeblockMinutes())
    val timeblockMinutes = _timeblockMinutes.asStateFlow()

    fun setTimeblockMinutes(minutes: Int) {
        // Clamping before the write keeps the stored text and the published value identical.
        val clean = clampTimeblockMinutes(minutes)
        try {
            prefs.edit().putString(TIMEBLOCK_MINUTES_KEY, clean.toString()).apply()
        } catch (e: RuntimeException) {
            // Storage unavailable → degrade to in-memory only for this session.
        }
        _timeblockMinutes.value = clean
    }

    // Focus background noise (type and volume), stored as serialized text; a
    // read failure degrades to the default.
    private val _noise = MutableStateFlow(loadNoise())
    val noise = _noise.asStateFlow()

    fun setNoiseType(type: String) {
        // An unrecognized type is swapped for the default NoisePrefs type, and the current volume
        // is carried over unchanged.
        val safeType = if (isValidNoiseType(type)) type else NoisePrefs().type
        val next = NoisePrefs(type = safeType, volume = _noise.value.volume)
        persistNoise(next)
        _noise.value = next
    }

    fun setNoiseVolume(volume: Double) {
        // The volume is clamped before it is persisted, and the current type is kept.
        val next = NoisePrefs(type = _noise.value.type, volume = clampVolume(volume))
        persistNoise(next)
        _noise.value = next
    }

    private fun loadNoise(): NoisePrefs = try {
        parseNoisePrefs(prefs.getString(NOISE_KEY, null))
    } catch (e: RuntimeException) {
        NoisePrefs()
    }

    private fun loadTimeblockMinutes(): Int = try {
        // The minutes are stored as a string and turned into an Int by timeblockMinutes. Only a
        // thrown RuntimeException leads to TIMEBLOCK_DEFAULT_MINUTES here.
        timeblockMinutes(prefs.getString(TIMEBLOCK_MINUTES_KEY, null))
    } catch (e: RuntimeException) {
        TIMEBLOCK_DEFAULT_MINUTES
    }

    private fun persistNoise(next: NoisePrefs) {
        try {
            prefs.edit().putString(NOISE_KEY, serializeNoisePrefs(next)).apply()
        } catch (e: RuntimeException) {
            // Storage unavailable — in-memory only for this session (degrade, never crash).
        }
    }

    /**
     * The getBoolean defaults take effect when a key is missing. Home tiles and both Today toggles
     * therefore start on, while reduce motion, next-task-ongoing and tiles-collapsed start off.
     */
    private fun load(): UiPrefs = try {
        uiPrefsOf(
            prefs.getString(KEY_SWIPE_RIGHT, null),
            prefs.getString(KEY_SWIPE_LEFT, null),
            prefs.getBoolean(KEY_REDUCE_MOTION, false),
            prefs.getString(KEY_THEME, null),
            prefs.getBoolean(KEY_NEXT_TASK_ONGOING, false),
            prefs.getBoolean(KEY_HOME_TILES, true),
            prefs.getBoolean(KEY_HOME_TILES_COLLAPSED, false),
            prefs.getBoolean(KEY_TODAY_SHOW_OVERDUE, true),
            prefs.getBoolean(KEY_TODAY_SHOW_UPCOMING, true),
        )
    } catch (e: RuntimeException) {
        UiPrefs()
    }

    /**
     * All nine keys go into a single editor, so apply() commits them as one batch. Swipe actions
     * and theme are stored by their wire strings, which uiPrefsOf turns back into values in
     * load().
     */
    private fun persist(next: UiPrefs) {
        prefs.edit()
            .putString(KEY_SWIPE_RIGHT, next.swipeRight.wire)
            .putString(KEY_SWIPE_LEFT, next.swipeLeft.wire)
            .putBoolean(KEY_REDUCE_MOTION, next.reduceMotion)
            .putString(KEY_THEME, next.themeMode.wire)
            .putBoolean(KEY_NEXT_TASK_ONGOING, next.nextTaskOngoing)
            .putBoolean(KEY_HOME_TILES, next.homeTiles)
            .putBoolean(KEY_HOME_TILES_COLLAPSED, next.homeTilesCollapsed)
            .putBoolean(KEY_TODAY_SHOW_OVERDUE, next.todayShowOverdue)
            .putBoolean(KEY_TODAY_SHOW_UPCOMING, next.todayShowUpcoming)
            .apply()
    }

    private fun loadTabbar(): TabbarPrefs = try {
        parseTabbarPrefs(prefs.getString(TABBAR_KEY, null))
    } catch (e: RuntimeException) {
        TabbarPrefs()
    }

    companion object {
        /**
         * Public so that callers opening the same file, like get() below, use this exact name.
         */
        const val PREF_NAME = "ordo_settings"

        private const val TABBAR_KEY = "ordo.tabbar"
        private const val NOISE_KEY = "ordo.focus.noise"
        private const val TIMEBLOCK_MINUTES_KEY = "ordo.timeblock.minutes"

        const val KEY_SWIPE_RIGHT = "swipe_right"
        const val KEY_SWIPE_LEFT = "swipe_left"
        const val KEY_REDUCE_MOTION = "reduce_motion"
        const val KEY_NEXT_TASK_ONGOING = "next_task_ongoing"
        const val KEY_HOME_TILES = "home_tiles"
        const val KEY_HOME_TILES_COLLAPSED = "home_tiles_collapsed"
        const val KEY_TODAY_SHOW_OVERDUE = "ordo.today.showOverdue"
        const val KEY_TODAY_SHOW_UPCOMING = "ordo.today.showUpcoming"
        const val KEY_THEME = "ordo.theme"

        /**
         * The file is opened with MODE_PRIVATE. Each call returns a new OrdoSettings with its own
         * flows, so two instances will not see each other's updates through those flows.
         */
        fun get(context: Context): OrdoSettings {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return OrdoSettings(prefs)
        }
    }
}
