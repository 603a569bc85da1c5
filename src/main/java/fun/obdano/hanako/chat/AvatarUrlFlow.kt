/*
 * Wraps a user flow so that each user collected from it is mapped through AvatarUrlCollector into
 * a nullable full avatar URL.
 */
package `fun`.obdano.hanako.chat

import `fun`.obdano.hanako.data.model.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AvatarUrlFlow(private val source: Flow<User?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AvatarUrlCollector(collector))
    }
}
