/*
 * Keeps the chat app's state (conversations, agents, settings, legacy memories and the memory
 * graph) by turning each operation into a pure ChatState-to-ChatState transform handed to
 * ChatStore.update. Readers observe results through the chatState flow. Each method edits one part
 * of the state with copy and leaves the rest as it was. Conversations and agents are found by id,
 * and an id that matches nothing leaves the state unchanged. Legacy ChatMemory entries are turned
 * into memory-graph nodes by migrateOldMemories, which only computes a new state and never writes
 * it.
 */
package `fun`.obdano.hanako.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.util.UUID

class ChatRepository(private val store: ChatStore) {
    /**
     * Exposed straight from the store, so it reflects every update made through this repository or
     * directly on the store.
     */
    val chatState: Flow<ChatState> = store.chatState

    /**
     * Passes the transform through to the store unchanged, for edits that the specific methods
     * below do not cover.
     */
    suspend fun update(transform: (ChatState) -> ChatState) {
        store.update(transform)
    }

    suspend fun createConversation(agentId: String? = null, providerId: String? = null, modelId: String? = null): String {
        // The id is generated outside the transform so the value returned is the same one stored,
        // even if the store runs the transform more than once.
        val newId = UUID.randomUUID().toString()
        store.update { state ->
            val finalAgentId = agentId ?: state.settings.selectedAgentId
            val finalProviderId = providerId ?: state.settings.selectedProviderId
            val finalModelId = modelId ?: state.settings.selectedModelId
            val newConversation = ChatConversation(
                id = newId,
                agentId = finalAgentId,
                providerId = finalProviderId,
                modelId = finalModelId
            )
            // Prepends, so the list stays newest-first, and the new conversation becomes the
            // current one.
            state.copy(
                conversations = listOf(newConversation) + state.conversations,
                currentConversationId = newId
            )
        }
        return newId
    }

    suspend fun setCurrentConversation(conversationId: String) {
        store.update { state ->
            state.copy(currentConversationId = conversationId)
        }
    }

    suspend fun deleteConversation(conversationId: String) {
        store.update { state ->
            val newConversations = state.conversations.filter { it.id != conversationId }
            // Deleting the current conversation moves the selection to the first remaining entry
            // (the newest, given the prepend order above), or to null when none are left; deleting
            // another one keeps the selection.
            val newCurrentId = if (state.currentConversationId == conversationId) {
                newConversations.firstOrNull()?.id
            } else {
                state.currentConversationId
            }
            state.copy(
                conversations = newConversations,
                currentConversationId = newCurrentId
            )
        }
    }

    /**
     * If no conversation has this id, map changes nothing and the message is dropped without an
     * error.
     */
    suspend fun addMessage(conversationId: String, message: ChatMessage) {
        store.update { state ->
            val updatedConversations = state.conversations.map { conv ->
                if (conv.id == conversationId) {
                    val updatedMessages = conv.messages + message
                    // A conversation still carrying the default title is named after its first user message
                    val derivedTitle = if (conv.title == "新对话" && message.role == ChatMessageRole.USER) {
                        // take counts UTF-16 chars, so a 35-character first message yields its
                        // first 20 characters as the title, and blank content keeps the default
                        // title.
                        message.content.take(20).ifBlank { "新对话" }
                    } else {
                        conv.title
                    }
                    conv.copy(
                        title = derivedTitle,
                        messages = updatedMessages,
                        updatedAtMillis = System.currentTimeMillis()
                    )
                } else {
                    conv
                }
            }
            state.copy(conversations = updatedConversations)
        }
    }

    /**
     * Adds a message to the given conversation; a null id means the current one, and with none
     * current a new conversation is created first.
     */
    suspend fun addMessage(
        role: ChatMessageRole,
        content: String,
        conversationId: String?,
        images: List<String> = emptyList(),
        providerId: String? = null,
        modelId: String? = null,
        agentId: String? = null,
    ) {
        // Tries the explicit id, then the current id from a single snapshot of the flow, and only
        // then creates a conversation. providerId, modelId and agentId matter only in that last
        // case and are otherwise ignored.
        val targetId = conversationId ?: store.chatState.first().currentConversationId
            ?: createConversation(agentId, providerId, modelId)
        addMessage(targetId, ChatMessage(role = role, content = content, imageBase64List = images))
    }

    /**
     * A null conversationId targets the current conversation; if that is null too, no id matches
     * and nothing changes. Unlike updateConversationSummary, this also refreshes updatedAtMillis.
     */
    suspend fun updateConversationMetadata(summary: String, messageCount: Int, conversationId: String?) {
        store.update { state ->
            val targetId = conversationId ?: state.currentConversationId
            state.copy(conversations = state.conversations.map {
                if (it.id == targetId) it.copy(summary = summary, updatedAtMillis = System.currentTimeMillis()) else it
            })
        }
    }

    /**
     * New agents are appended at the end, and the generated id is returned for callers to select
     * or assign.
     */
    suspend fun createAgent(name: String, systemPrompt: String, avatarEmoji: String = "🤖"): String {
        val newId = UUID.randomUUID().toString()
        store.update { state ->
            val newAgent = ChatAgent(
                id = newId,
                name = name,
                systemPrompt = systemPrompt,
                avatarEmoji = avatarEmoji
            )
            state.copy(agents = state.agents + newAgent)
        }
        return newId
    }

    suspend fun updateAgent(agent: ChatAgent) {
        store.update { state ->
            val updatedAgents = state.agents.map {
                // The whole agent is replaced, so the caller must pass every field, not only the
                // changed ones.
                if (it.id == agent.id) agent else it
            }
            state.copy(agents = updatedAgents)
        }
    }

    /**
     * Only the agents list changes; selectedAgentId and the agentId of any conversation are left
     * as they were.
     */
    suspend fun deleteAgent(agentId: String) {
        store.update { state ->
            state.copy(agents = state.agents.filter { it.id != agentId })
        }
    }

    /**
     * Null clears the selection, after which createConversation gives new conversations a null
     * agent unless one is passed.
     */
    suspend fun selectAgent(agentId: String?) {
        store.update { state ->
            state.copy(settings = state.settings.copy(selectedAgentId = agentId))
        }
    }

    suspend fun setAgentForConversation(conversationId: String, agentId: String?) {
        store.update { state ->
            val updatedConversations = state.conversations.map {
                if (it.id == conversationId) {
                    it.copy(agentId = agentId)
                } else {
                    it
                }
            }
            state.copy(conversations = updatedConversations)
        }
    }

    suspend fun updateConversationProvider(conversationId: String, providerId: String) {
        store.update { state ->
            val updatedConversations = state.conversations.map {
                if (it.id == conversationId) {
                    it.copy(providerId = providerId)
                } else {
                    it
                }
            }
            state.copy(conversations = updatedConversations)
        }
    }

    suspend fun updateConversationModel(conversationId: String, modelId: String) {
        store.update { state ->
            val updatedConversations = state.conversations.map {
                if (it.id == conversationId) {
                    it.copy(modelId = modelId)
                } else {
                    it
                }
            }
            state.copy(conversations = updatedConversations)
        }
    }

    /**
     * Flips the flag inside the transform, so two calls in a row restore the original value.
     */
    suspend fun toggleMemory() {
        store.update { state ->
            state.copy(settings = state.settings.copy(memoryEnabled = !state.settings.memoryEnabled))
        }
    }

    /**
     * Appends to the legacy memories list, not to the memory graph.
     */
    suspend fun addMemory(key: String, value: String, conversationId: String? = null) {
        store.update { state ->
            val newMemory = ChatMemory(key = key, value = value, conversationId = conversationId)
            state.copy(memories = state.memories + newMemory)
        }
    }

    suspend fun deleteMemory(memoryId: String) {
        store.update { state ->
            state.copy(memories = state.memories.filter { it.id != memoryId })
        }
    }

    /**
     * The conversion runs on a throwaway ChatState whose graph is empty, so migrateOldMemories
     * always converts here whatever the stored graph holds; an empty list adds no nodes.
     */
    suspend fun importMemories(memories: List<ChatMemory>) {
        // Imported memories become memory-graph nodes (the form the memory panel shows); they are
        // appended as given, and entries already present are not merged.
        addMemoryNodes(migrateOldMemories(ChatState(memories = memories)).memoryGraph.nodes, emptyList())
    }

    /**
     * The settings transform runs inside the store update, so it sees the latest settings rather
     * than a copy the caller read earlier.
     */
    suspend fun updateSettings(transform: (ChatSettings) -> ChatSettings) {
        store.update { state ->
            state.copy(settings = transform(state.settings))
        }
    }

    /**
     * Sets only the summary and leaves updatedAtMillis untouched.
     */
    suspend fun updateConversationSummary(conversationId: String, summary: String) {
        store.update { state ->
            val updatedConversations = state.conversations.map {
                if (it.id == conversationId) it.copy(summary = summary) else it
            }
            state.copy(conversations = updatedConversations)
        }
    }

    /**
     * Both lists are concatenated as given: ids are not deduplicated, and edges are not checked
     * against existing nodes.
     */
    suspend fun addMemoryNodes(nodes: List<MemoryNode>, edges: List<MemoryEdge>) {
        store.update { state ->
            val currentGraph = state.memoryGraph
            state.copy(
                memoryGraph = currentGraph.copy(
                    nodes = currentGraph.nodes + nodes,
                    edges = currentGraph.edges + edges
                )
            )
        }
    }

    suspend fun addMemoryNode(node: MemoryNode) {
        store.update { state ->
            val currentGraph = state.memoryGraph
            state.copy(memoryGraph = currentGraph.copy(nodes = currentGraph.nodes + node))
        }
    }

    suspend fun deleteMemoryNode(nodeId: String) {
        store.update { state ->
            val currentGraph = state.memoryGraph
            val newNodes = currentGraph.nodes.filter { it.id != nodeId }
            // Edges touching the removed node on either end are dropped as well, so no edge is
            // left pointing at a missing node.
            val newEdges = currentGraph.edges.filter { it.sourceNodeId != nodeId && it.targetNodeId != nodeId }
            state.copy(memoryGraph = currentGraph.copy(nodes = newNodes, edges = newEdges))
        }
    }

    suspend fun addMemoryEdge(edge: MemoryEdge) {
        store.update { state ->
            val currentGraph = state.memoryGraph
            state.copy(memoryGraph = currentGraph.copy(edges = currentGraph.edges + edge))
        }
    }

    suspend fun deleteMemoryEdge(edgeId: String) {
        store.update { state ->
            val currentGraph = state.memoryGraph
            state.copy(memoryGraph = currentGraph.copy(edges = currentGraph.edges.filter { it.id != edgeId }))
        }
    }
    
    suspend fun addManualMemoryNode(content: String, type: MemoryNodeType, sourceConversationId: String? = null) {
        // Manually added nodes always get confidence 1.0.
        val newNode = MemoryNode(
            content = content,
            type = type,
            sourceConversationId = sourceConversationId,
            confidence = 1.0f
        )
        // Goes through addMemoryNode, so the node is appended like any other.
        addMemoryNode(newNode)
    }

    /**
     * Replaces the whole graph; anything added since the caller read its copy is lost.
     */
    suspend fun updateMemoryGraph(newGraph: MemoryGraph) {
        store.update { state ->
            state.copy(memoryGraph = newGraph)
        }
    }

    suspend fun clearMemoryGraph() {
        // Resets to a default MemoryGraph; the legacy memories list is not touched.
        store.update { state -> state.copy(memoryGraph = MemoryGraph()) }
    }

    suspend fun updateMemoryNode(updatedNode: MemoryNode) {
        store.update { state ->
            val currentGraph = state.memoryGraph
            // Replaces the node by id; edges keep referring to that id, so they stay attached. An
            // unknown id changes nothing.
            val newNodes = currentGraph.nodes.map { if (it.id == updatedNode.id) updatedNode else it }
            state.copy(memoryGraph = currentGraph.copy(nodes = newNodes))
        }
    }

    // Migration logic for old ChatMemory to MemoryNode
    suspend fun migrateOldMemories(state: ChatState): ChatState {
        // Converts only when legacy memories exist and the graph has no nodes; otherwise the state
        // is returned as is, leaving any legacy memories in place beside an existing graph.
        if (state.memories.isNotEmpty() && state.memoryGraph.nodes.isEmpty()) {
            val migratedNodes = state.memories.map {
                MemoryNode(
                    content = "${it.key}: ${it.value}",
                    type = MemoryNodeType.FACTUAL_INFO,
                    sourceConversationId = it.conversationId,
                    confidence = 1.0f,
                    createdAtMillis = it.createdAtMillis
                )
            }
            // The converted state has the legacy list emptied, so running the migration on it
            // again returns it unchanged.
            return state.copy(
                memories = emptyList(),
                memoryGraph = MemoryGraph(nodes = migratedNodes)
            )
        }
        return state
    }
}
