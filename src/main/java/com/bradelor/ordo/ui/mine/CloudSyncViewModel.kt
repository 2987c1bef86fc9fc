/*
 * Drives the cloud backup screen through one StateFlow of CloudSyncUiState, filling its connection
 * fields from WebDavStore on load and saving credentials after every edit. Test, upload and
 * requestDownload each snapshot the state, return early unless it is ready, mark busy, run the
 * WebDAV or export work on Dispatchers.IO, then clear busy and leave a toast. Downloading takes
 * two steps: requestDownload fetches only the remote modification time and sets confirm, and the
 * UI then calls confirmDownload or dismissConfirm. A successful upload or an "ok" import records
 * the sync time in both the store and the state, and the UI clears toast and imported through the
 * consume methods.
 */
package com.bradelor.ordo.ui.mine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.ordo.core.Dates
import com.bradelor.ordo.core.WebDavConfig
import com.bradelor.ordo.core.lastSyncText
import com.bradelor.ordo.core.remoteNewerThanLastSync
import com.bradelor.ordo.data.WebDavStore
import com.bradelor.ordo.io.WebDavIo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** busy 取值：空串=空闲，test=测试连接，upload=备份到云端，download=从云端恢复。 */
const val CLOUD_BUSY_NONE = ""
const val CLOUD_BUSY_TEST = "test"
const val CLOUD_BUSY_UPLOAD = "upload"
const val CLOUD_BUSY_DOWNLOAD = "download"


class CloudSyncViewModel(app: Application) : AndroidViewModel(app) {
    private val store = WebDavStore.get(app)

    private val _state = MutableStateFlow(CloudSyncUiState())
    val state: StateFlow<CloudSyncUiState> = _state.asStateFlow()

    fun load() {
        // Until this runs, address and user are empty, so ready is false and every operation
        // returns early.
        val config = store.load()
        // Only the config fields are replaced. busy, toast, confirm and imported keep their
        // current values.
        _state.update {
            it.copy(
                address = config.address,
                user = config.user,
                password = config.password,
                lastSyncAt = config.lastSyncAt,
            )
        }
    }

    // --- 配置输入：每次修改后持久化地址、用户名和密码 ---

    fun setAddress(value: String) {
        _state.update { it.copy(address = value) }
        // persist reads _state.value, so it must follow the update to save the value just typed
        // together with the other two fields.
        persist()
    }

    fun setUser(value: String) {
        _state.update { it.copy(user = value) }
        persist()
    }

    fun setPassword(value: String) {
        _state.update { it.copy(password = value) }
        persist()
    }

    fun test() {
        // The snapshot is taken before launching, so the coroutine uses this config even if the
        // fields are edited while it runs.
        val snapshot = _state.value
        // ready also requires busy to be idle, so a tap made while another operation is marked
        // busy returns here.
        if (!snapshot.ready) return
        viewModelScope.launch {
            _state.update { it.copy(busy = CLOUD_BUSY_TEST) }
            val outcome = withContext(Dispatchers.IO) { WebDavIo.test(configOf(snapshot)) }
            val message = when (outcome) {
                is WebDavIo.WebDavOutcome.Ok -> "连接成功"
                is WebDavIo.WebDavOutcome.Failed -> "连接失败：${outcome.reason}"
            }
            // busy and the toast are set in one update, so the UI sees both at the same moment.
            _state.update { it.copy(busy = CLOUD_BUSY_NONE, toast = message) }
        }
    }

    fun upload() {
        val snapshot = _state.value
        if (!snapshot.ready) return
        viewModelScope.launch {
            _state.update { it.copy(busy = CLOUD_BUSY_UPLOAD) }
            // One timestamp serves as both the export time and the recorded sync time, so the
            // stored lastSyncAt matches what was uploaded.
            val now = System.currentTimeMillis()
            val content = withContext(Dispatchers.IO) { MineData.buildExportText("json", now) }
            val outcome = withContext(Dispatchers.IO) { WebDavIo.upload(configOf(snapshot), content) }
            val message = when (outcome) {
                is WebDavIo.WebDavOutcome.Ok -> {
                    // Only an Ok upload moves lastSyncAt; a failed upload keeps the previous value
                    // in both the store and the state.
                    store.setLastSyncAt(now)
                    _state.update { it.copy(lastSyncAt = now) }
                    "已上传（${Dates.formatTime(now)}）"
                }
                is WebDavIo.WebDavOutcome.Failed -> "上传失败：${outcome.reason}"
            }
            _state.update { it.copy(busy = CLOUD_BUSY_NONE, toast = message) }
        }
    }

    /**
     * 先拉取云端 lastModified 并弹出确认，不真正下载；用户确认后由 [confirmDownload] 拉取内容。
     * 用户取消时由 [dismissConfirm] 清掉 confirm 即可。
     */
    fun requestDownload() {
        val snapshot = _state.value
        if (!snapshot.ready) return
        viewModelScope.launch {
            _state.update { it.copy(busy = CLOUD_BUSY_DOWNLOAD) }
            // Only the modification time is fetched here; the backup content is not read until
            // confirmDownload.
            val head = withContext(Dispatchers.IO) { WebDavIo.lastModified(configOf(snapshot)) }
            when (head) {
                is WebDavIo.WebDavOutcome.Failed -> _state.update {
                    it.copy(busy = CLOUD_BUSY_NONE, toast = "下载失败：${head.reason}")
                }
                is WebDavIo.WebDavOutcome.Ok -> {
                    val remote = head.lastModified
                    val now = System.currentTimeMillis()
                    // When remote is 0 or negative the text is left empty; otherwise it is the
                    // friendly date followed by the time of day.
                    val text = if (remote > 0) "${Dates.formatFriendly(remote, now)} ${Dates.formatTime(remote)}"
                    else ""
                    _state.update {
                        it.copy(
                            busy = CLOUD_BUSY_NONE,
                            confirm = CloudDownloadConfirm(remoteNewerThanLastSync(remote, snapshot.lastSyncAt), text),
                        )
                    }
                }
            }
        }
    }

    // 用户在确认框确认后调用，才真正下载并导入。
    fun confirmDownload() {
        val snapshot = _state.value
        // confirm is cleared before the coroutine starts, so the dialog closes at once.
        _state.update { it.copy(confirm = null) }
        viewModelScope.launch {
            _state.update { it.copy(busy = CLOUD_BUSY_DOWNLOAD) }
            val downloaded = withContext(Dispatchers.IO) { WebDavIo.download(configOf(snapshot)) }
            if (downloaded is WebDavIo.WebDavOutcome.Failed) {
                _state.update { it.copy(busy = CLOUD_BUSY_NONE, toast = "下载失败：${downloaded.reason}") }
                return@launch
            }
            // The Failed case returned above, and WebDavOutcome has only Ok and Failed, so this
            // cast always holds.
            val content = (downloaded as WebDavIo.WebDavOutcome.Ok).text
            val now = System.currentTimeMillis()
            val outcome = withContext(Dispatchers.IO) { MineData.importFromText(getApplication(), content) }
            val message = when (outcome) {
                is ImportOutcome.ReadFailed -> "读取远端备份失败，请重试"
                is ImportOutcome.TooLarge -> "远端备份过大（上限 16 MB），未导入"
                is ImportOutcome.Done -> MineData.importMessage(outcome.result)
            }
            // A Done result whose status is not "ok" still shows its import message, but it
            // neither records a sync time nor sets imported.
            val ok = outcome is ImportOutcome.Done && outcome.result.status == "ok"
            if (ok) store.setLastSyncAt(now)
            _state.update {
                it.copy(
                    busy = CLOUD_BUSY_NONE,
                    toast = message,
                    lastSyncAt = if (ok) now else it.lastSyncAt,
                    imported = ok,
                )
            }
        }
    }

    fun dismissConfirm() = _state.update { it.copy(confirm = null) }

    fun consumeToast() = _state.update { it.copy(toast = null) }

    /**
     * imported is a one-shot flag, so the UI should call this once it has reacted to a finished
     * import.
     */
    fun consumeImported() = _state.update { it.copy(imported = false) }

    /** 「上次同步」行文案，基于当前 state.lastSyncAt 与 now。 */
    fun lastSyncLine(now: Long): String = lastSyncText(_state.value.lastSyncAt, now)

    // --- 内部 ---

    internal fun configOf(state: CloudSyncUiState): WebDavConfig = WebDavConfig(
        address = state.address.trim(),
        user = state.user.trim(),
        password = state.password,
        lastSyncAt = state.lastSyncAt,
    )

    /**
     * Address and user are trimmed here just as in configOf, while the password is saved exactly
     * as typed.
     */
    private fun persist() {
        val s = _state.value
        store.saveCredentials(s.address.trim(), s.user.trim(), s.password)
    }
}
