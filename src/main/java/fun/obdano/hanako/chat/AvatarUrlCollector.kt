package `fun`.obdano.hanako.chat

import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.network.NetworkClientProvider

import kotlinx.coroutines.flow.FlowCollector

/**
 * 头像 Flow：从用户信息中提取头像 URL，以 / 开头的相对路径以后端地址补全为完整地址
 */
internal class AvatarUrlCollector(private val downstream: FlowCollector<String?>) : FlowCollector<User?> {
    override suspend fun emit(value: User?) {
        val raw = value?.avatar
        // A null user or avatar emits null. Absolute URLs pass through unchanged. A value such as
        // "/a.png" gets the backend base URL as prefix.
        val full = raw?.let { if (it.startsWith("/")) "${NetworkClientProvider.baseUrl}$it" else it }
        downstream.emit(full)
    }
}
