/*
 * Bundles conversations, agents, memories, a memory graph and settings into one serializable
 * value, and looks up the current conversation and agent from stored ids instead of storing them
 * directly.
 */
package `fun`.obdano.hanako.chat

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so ChatState() builds a starting state that holds no conversations or
 * memories.
 */
@Serializable
data class ChatState(
    val conversations: List<ChatConversation> = emptyList(),
    val agents: List<ChatAgent> = defaultChatAgents(),
    val memories: List<ChatMemory> = emptyList(),
    val memoryGraph: MemoryGraph = MemoryGraph(),
    val settings: ChatSettings = ChatSettings(),
    val currentConversationId: String? = null,
) {
    /**
     * Null when no id is selected or no conversation matches it; with duplicate ids, the first one
     * in list order wins.
     */
    val currentConversation: ChatConversation?
        get() = conversations.firstOrNull { it.id == currentConversationId }

    // The current conversation's agent, falling back to the agent selected in settings.
    val currentAgent: ChatAgent?
        get() = currentConversation?.agentId
            ?.let { id -> agents.firstOrNull { it.id == id } }
            ?: settings.selectedAgentId?.let { id -> agents.firstOrNull { it.id == id } }
}
